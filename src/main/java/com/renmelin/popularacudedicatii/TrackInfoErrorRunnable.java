/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		private final Radio168728 radio;
		TrackInfoErrorRunnable(Radio168728 radio) {
			this.radio = radio;
		}
		@Override
		public final void run() {
			radio.removeDialog(3); // "getting track info" dialog
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
