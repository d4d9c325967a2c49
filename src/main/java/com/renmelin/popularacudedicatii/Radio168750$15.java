package com.renmelin.popularacudedicatii;

/**
 * Callback for a stream info request about one item. It passes the listener stats on to the outer
 * activity.
 */
final class Radio168750$15 implements StreamInfoTask.ResultListener
{ // class-parens

final Radio168750      outer;
final AudioItem     item;

Radio168750$15 (final Radio168750    radio_in,
                final AudioItem   item_in)
    { // constructor (Radio168750, AudioItem)
    super ();
    
    outer = radio_in;
    item  = item_in;
    
    } // constructor (Radio168750, AudioItem)

@Override
public final void onResult (final ListenerStats stats)
    { // method onResult (ListenerStats)
    outer.showTrackInfo (item, stats);
    } // method onResult (ListenerStats)

@Override
public final void onError (final String  description,
                           final int     code)
    { // method onError (String, int)
    // Only codes -3 and -1 keep the description as the last bad HTML. Any other error is dropped
    // without further action.
    if (code == -3 || code == -1)
        { // error code -3 or -1
        outer.lastBadHtml = description;
        } // error code -3 or -1
    } // method onError (String, int)

} // class-parens
