/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the radio.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168544$18 implements Runnable
{
    final Radio168544 radio;

    Radio168544$18(Radio168544 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
