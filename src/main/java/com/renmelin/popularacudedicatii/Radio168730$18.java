/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168730$18 implements Runnable
{
	final Radio168730 radio;
	
	Radio168730$18(Radio168730 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
