/*
 * Dismisses the outer activity's dialog 3 and shows a long toast that track info could not be
 * fetched, without changing any track-info fields.
 */
package com.renmelin.popularacudedicatii;

import android.widget.Toast;

final class Radio168750$18 implements Runnable
{ // class-parens

final Radio168750      outer;

Radio168750$18 (final Radio168750 radio_in)
    { // constructor (Radio168750)
    super ();
    
    outer = radio_in;
    
    } // constructor (Radio168750)

@Override
public final void run ()
    { // method run ()
    outer.removeDialog (3);
    Toast.makeText (outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show ();
    } // method run ()

} // class-parens
