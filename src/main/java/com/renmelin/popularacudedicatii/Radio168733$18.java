/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168733$18 implements Runnable {
	final Radio168733 radio;

	Radio168733$18(Radio168733 radio2) {
		this.radio = radio2;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
