/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168760$18
    implements Runnable
{
    final Radio168760 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio168760$18(Radio168760 radio168760)
    {
        this$0 = radio168760;
    }
}
