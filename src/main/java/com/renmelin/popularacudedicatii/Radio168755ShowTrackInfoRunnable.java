package com.renmelin.popularacudedicatii;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Radio168755ShowTrackInfoRunnable implements Runnable {
    final Radio168755 radio;
    final AudioItem item;

    Radio168755ShowTrackInfoRunnable(Radio168755 mainActivity, AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    /**
     * Unlike the track info listener, this prepares the dialog before setting the fields;
     * updateTrackInfoViews runs afterwards, and the dialog is shown only after that.
     */
    @Override
    public final void run() {

        // close the progress dialog and show the track info dialog
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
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
