package com.renmelin.popularacudedicatii;

import android.widget.Toast;

/**
 * Closes the dialog and shows a toast in case of un-successful retrieval.
 */
final class Radio168740$18 implements Runnable {
    final Radio168740 radio;

    Radio168740$18(Radio168740 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so the toast is not covered by it.
        radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
