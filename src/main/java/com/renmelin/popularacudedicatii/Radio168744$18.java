/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168744$18 implements Runnable {
	Radio168744$18(Radio168744 radio) {
		innerClassContext = radio;
	}
	final Radio168744 innerClassContext;

	@Override
	public void run() {
		innerClassContext.removeDialog(3);
		Toast.makeText(
			innerClassContext,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
