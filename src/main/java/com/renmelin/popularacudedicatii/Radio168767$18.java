/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168767$18
    implements Runnable
{

    final Radio168767 outer;

    Radio168767$18(Radio168767 radio168767)
    {
        outer = radio168767;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, com.renmelin.popularacudedicatii.R.string.unable_to_get_track_info, 1).show();
    }
}
