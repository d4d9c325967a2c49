/*
 * Fills the enclosing Radio168767's track info fields when details for a track arrive, then
 * removes dialog 3 and shows dialog 2. A null TrackInfo still opens the dialog, with blank artist,
 * album and year.
 */
package com.renmelin.popularacudedicatii;

final class Radio168767$16 implements TrackInfoListener
{

    final Radio168767 outer;
    final AudioItem track;

    Radio168767$16(Radio168767 radio168767, AudioItem audioitem)
    {
        outer = radio168767;
        track = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // State is reset before any field is written, so nothing from an earlier track remains;
        // updateTrackInfoText runs only after every field is set.
        Radio168767.resetTrackInfoState(outer);
        outer.trackInfoTitle = track.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Radio168767.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Radio168767.prepareTrackInfoDisplay(outer);
        outer.showDialog(2);
    }
}
