package com.renmelin.popularacudedicatii;

import android.widget.Toast;

//-------------------------------------------------------------------------------------------------
final class Radio168736$18 implements Runnable {
  final Radio168736 radio;

  Radio168736$18(Radio168736 radio) {
    this.radio = radio;
  }

  @Override
  public void run() {
    // Remove the "Getting track info…" popup
    radio.removeDialog(3);

    // Failure only shows a toast; no trackInfo fields are changed and no dialog is shown.
    Toast.makeText(
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
  }
}
