/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168764$18
  implements Runnable
{

  Radio168764$18(Radio168764 radio168764)
  {
    this.outer = radio168764;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio168764 outer;
}
