package com.renmelin.popularacudedicatii;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that the track info could not be fetched.
 */
final class Radio168743$18
    implements Runnable
{

    final Radio168743 outer;

    Radio168743$18(Radio168743 radio168743)
    {
        outer = radio168743;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
