/*
 * Runnable that removes dialog 3 from the Radio168762 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168762ErrorRunnable implements Runnable {
    final Radio168762 activity;

    Radio168762ErrorRunnable(Radio168762 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
