/*
 * A Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168747$18 implements Runnable {
	final Radio168747 owner;
	
	Radio168747$18(Radio168747 radio)
	{
		owner = radio;
	}
	
    @Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
