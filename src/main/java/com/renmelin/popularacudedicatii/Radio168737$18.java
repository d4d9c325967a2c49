package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168737$18 implements Runnable {
   final Radio168737 radio;

   Radio168737$18(Radio168737 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // The dialog 3 is closed first so the toast is not covered; 1 is the long duration.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
