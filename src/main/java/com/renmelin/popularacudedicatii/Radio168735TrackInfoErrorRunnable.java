/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168735TrackInfoErrorRunnable implements Runnable
{
	Radio168735TrackInfoErrorRunnable(Radio168735 radio)
	{	
		this.radio = radio;
	}
	
	private final Radio168735 radio;
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
