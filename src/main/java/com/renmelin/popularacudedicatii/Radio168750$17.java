/*
 * Fills the outer activity's track-info fields from the AudioItem alone, leaving artist, album,
 * year and shoutcast text blank, then refreshes the UI and swaps dialog 3 for dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168750$17 implements Runnable
{ // class-parens

final Radio168750      outer;
final AudioItem item;

Radio168750$17 (final Radio168750    radio_in,
                final AudioItem item_in)
    { // constructor (Radio168750, AudioItem)
    super ();

    outer = radio_in;
    item = item_in;

    } // constructor (Radio168750, AudioItem)

@Override
public final void run ()
    { // method run ()
    outer.removeDialog (3);
    outer.clearTrackInfoState ();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // applyTrackInfo runs only after every field is set, and before showingTrackInfo is raised.
    outer.applyTrackInfo ();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoUi ();
    outer.showDialog (2);
    } // method run ()

} // class-parens
