/*
 * Runnable that dismisses dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168763$TrackInfoErrorToast implements Runnable {
	Radio168763$TrackInfoErrorToast(Radio168763 radio) {
		this.radio = radio;
	}
	
	final Radio168763 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
