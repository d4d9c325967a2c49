/*
 * Shows dialog 2 for an item without fetched details: only its title and description are set,
 * while artist, album, year and the shoutcast field stay empty.
 */
package com.renmelin.popularacudedicatii;

final class Radio168729_TrackInfoRefreshTask implements Runnable {

    final Radio168729 radio;

    final AudioItem item;

    Radio168729_TrackInfoRefreshTask(Radio168729 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        // The dialog update runs before the fields below are set, so it works on the state left by
        // the reset rather than this item's values.
        this.radio.updateTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
