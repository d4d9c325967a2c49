/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168756$18 implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
	}

	Radio168756$18( Radio168756 radio168756 )
	{
		radio = radio168756;
	}

	final Radio168756 radio;
}
