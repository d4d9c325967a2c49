package com.renmelin.popularacudedicatii;

/**
 * Shows the info dialog for a track using only its own title and description.
 */
final class Radio168743$17
    implements Runnable
{

    final Radio168743 outer;
    final AudioItem track;

    Radio168743$17(Radio168743 radio168743, AudioItem audioitem)
    {
        outer = radio168743;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set;
        // updateTrackInfoViews runs afterwards.
        outer.prepareTrackInfoDialog();
        outer.trackTitle = track.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = track.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
