/*
 * Closes dialog 3 on Radio168741 and shows a long toast with the unable_to_get_track_info message.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168741ErrorRunnable implements Runnable {
	final Radio168741 radio;

	Radio168741ErrorRunnable(Radio168741 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
