/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168749$18 implements Runnable {
   final Radio168749 outer;

   Radio168749$18(Radio168749 radio) {
      this.outer = radio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
