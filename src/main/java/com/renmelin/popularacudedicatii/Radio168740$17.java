package com.renmelin.popularacudedicatii;

/**
 * Shows the track info dialog with only the AudioItem's own title and description.
 */
final class Radio168740$17 implements Runnable {
    final Radio168740 radio;
    final AudioItem item;

    Radio168740$17(Radio168740 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
