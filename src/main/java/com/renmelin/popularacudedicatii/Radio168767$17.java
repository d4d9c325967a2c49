/*
 * Shows the track info dialog with only the track's title and description after removing dialog 3,
 * blanking artist, album, year and the shoutcast field.
 */
package com.renmelin.popularacudedicatii;

final class Radio168767$17
    implements Runnable
{

    final Radio168767 outer;
    final AudioItem track;

    Radio168767$17(Radio168767 radio168767, AudioItem audioitem)
    {
        outer = radio168767;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio168767.resetTrackInfoState(outer);
        // Unlike the details listener, the display is prepared before the fields are written.
        Radio168767.prepareTrackInfoDisplay(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Radio168767.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
