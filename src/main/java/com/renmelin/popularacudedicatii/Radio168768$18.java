package com.renmelin.popularacudedicatii;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio168768$18 implements Runnable {
	final Radio168768  outer;

	Radio168768$18(Radio168768 radio) {
		super();
		this.outer   = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
