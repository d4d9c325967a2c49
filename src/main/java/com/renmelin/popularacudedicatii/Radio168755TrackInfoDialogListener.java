package com.renmelin.popularacudedicatii;

/**
 * Shows the track info dialog once the track info for an audio item arrives.
 */
final class Radio168755TrackInfoDialogListener implements TrackInfoListener {

    final Radio168755 radio;
    final AudioItem item;

    Radio168755TrackInfoDialogListener(Radio168755 mainActivity, AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {

        // close the progress dialog and show the track info dialog
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();

        radio.trackInfoTitle = item.title;
        if(result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // The fields are filled and the views updated before the dialog is prepared and shown, so
        // it opens with the new values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
