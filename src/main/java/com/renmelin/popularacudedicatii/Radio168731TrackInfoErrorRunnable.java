/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; Toast
 * duration 1 is LENGTH_LONG.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168731TrackInfoErrorRunnable implements Runnable {
    final Radio168731 owner;

    Radio168731TrackInfoErrorRunnable(Radio168731 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
