package com.renmelin.popularacudedicatii;

/**
 * Shows the track info dialog for one track, filling in the fields the callback provides.
 */
final class Radio168743$16
    implements TrackInfoCallback
{

    final Radio168743 outer;
    final AudioItem track;

    Radio168743$16(Radio168743 radio168743, AudioItem audioitem)
    {
        outer = radio168743;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, and the fields are reset before dialog 2 is prepared and
        // shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = track.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = track.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
