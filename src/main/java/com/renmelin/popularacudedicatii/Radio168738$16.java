/*
 * A TrackInfoListener that fills the activity's track-info fields for one AudioItem and shows
 * dialog 2 after removing dialog 3. The title and description always come from the AudioItem.
 * Artist, album and year come from the TrackInfo, or are blanked when it is null, and the
 * shoutcast field is always blanked.
 */
package com.renmelin.popularacudedicatii;

final class Radio168738$16
        implements TrackInfoListener {

    Radio168738$16(Radio168738 radio168738, AudioItem audioitem) {
        this$0 = radio168738;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The track info is cleared before new values are assigned, and refreshTrackInfoViews runs
        // only after every field is set.
        Radio168738.clearTrackInfo(this$0);
        Radio168738 radio168738 = this$0;
        radio168738.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio168738 = this$0;
            radio168738.trackInfoArtist = trackInfo.artist;
            radio168738 = this$0;
            radio168738.trackInfoAlbum = trackInfo.album;
            radio168738 = this$0;
            radio168738.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        radio168738 = this$0;
        radio168738.trackInfoDescription = audioItem.description;
        Radio168738.refreshTrackInfoViews(radio168738);
        // showingTrackInfo is set before updateTrackInfoDisplay and showDialog run, so both see
        // the flag as true.
        this$0.showingTrackInfo = true;
        Radio168738.updateTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }

    final Radio168738 this$0;
    final AudioItem audioItem;

}
