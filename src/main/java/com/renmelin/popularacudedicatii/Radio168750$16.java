package com.renmelin.popularacudedicatii;

/**
 * Fills the outer activity's track info fields for an item and then shows the info dialog.
 */
final class Radio168750$16 implements TrackInfoListener
{ // class-parens

final Radio168750      outer;
final AudioItem item;

Radio168750$16 (final Radio168750    radio_in,
                final AudioItem item_in)
    { // constructor (Radio168750, AudioItem)
    super ();

    outer = radio_in;
    item = item_in;

    } // constructor (Radio168750, AudioItem)

@Override
public final void onTrackInfo (final TrackInfo info)
    { // method onTrackInfo (TrackInfo)
    // The dialog with id 3 is dismissed before the info dialog with id 2 is shown.
    outer.removeDialog (3);
    outer.clearTrackInfoState ();
    outer.trackInfoTitle = item.title;
    // A null info still shows the dialog, with the artist, album and year left as empty strings.
    if (info != null)
        { // Got track info
        outer.trackInfoArtist = info.artist;
        outer.trackInfoAlbum = info.album;
        outer.trackInfoYear = info.year;
        } // Got track info
    else
        { // Unable to get track info
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        } // Unable to get track info
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The fields must all be set before they are applied and shown.
    outer.applyTrackInfo ();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoUi ();
    outer.showDialog (2);
    } // method onTrackInfo (TrackInfo)

} // class-parens
