/*
 * Receives track info for one audio item and fills the radio's track-info fields from it,
 * resetting earlier state first, then refreshes the views and shows dialog 2 after removing dialog
 * 3.
 */
package com.renmelin.popularacudedicatii;

final class Radio168729_TrackInfoCallback implements TrackInfoListener {

    final Radio168729 radio;

    final AudioItem item;

    Radio168729_TrackInfoCallback(Radio168729 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set empty; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
