package com.renmelin.popularacudedicatii;

/** Hears each change of an audio cache entry's state, keyed by the entry's remote address. */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
