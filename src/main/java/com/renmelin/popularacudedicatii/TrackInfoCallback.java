/*
 * Fills the owner's track-info fields from a looked-up TrackInfo, then closes dialog 3 and opens
 * dialog 2. Title and description always come from the audio item, and a null TrackInfo leaves
 * artist, album and year blank. The fields are cleared, set and pushed to the views before the
 * dialog is prepared and shown.
 */
package com.renmelin.popularacudedicatii;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio168731 owner;
    final AudioItem item;

    TrackInfoCallback(Radio168731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio168731.clearTrackInfo(this.owner);
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is blanked in both branches because a TrackInfo result never supplies it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio168731.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio168731.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
