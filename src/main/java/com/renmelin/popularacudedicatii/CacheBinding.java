package com.renmelin.popularacudedicatii;

/** What a station holds while it is bound to the audio cache: the cache service itself. */
public interface CacheBinding {
}
