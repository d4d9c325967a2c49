package com.renmelin.popularacudedicatii;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Radio168755TrackInfoErrorRunnable implements Runnable {

    final Radio168755 radio;

    Radio168755TrackInfoErrorRunnable(Radio168755 mainActivity) {
        radio = mainActivity;
    }

    /**
     * Dialog 3 is removed without the hideTrackInfoProgress call made in the success paths.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
