/*
 * A Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168738$18
        implements Runnable {

    Radio168738$18(Radio168738 radio168738) {
        this$0 = radio168738;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio168738 this$0;

}
