package com.renmelin.popularacudedicatii;

import android.os.AsyncTask;

/**
 * A background lookup of track info: listener statistics of a stream, or the tags of a file. Its result is
 * handed to its listener on the main thread, and never after cancel().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
