/*
 * When run, removes dialog 3 on the radio and shows a long toast saying that track info could not
 * be fetched.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168729_TrackInfoFailureTask implements Runnable {

    final Radio168729 radio;

    Radio168729_TrackInfoFailureTask(Radio168729 radio) {
        this.radio = radio;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
