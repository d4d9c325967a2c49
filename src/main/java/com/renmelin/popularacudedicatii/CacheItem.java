package com.renmelin.popularacudedicatii;

/** One entry of the audio cache: where a remote file is kept, and how far it got. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Shared by every caller of getEmpty(), so its fileName is null and any field set on it is
     * seen by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    /** The remote address the entry is kept under. */
    public final String fileName;
    /**
     * Stays NONE until the cache records a step for the entry.
     */
    public CacheState state = CacheState.NONE;
    /** The file is in the cache. */
    public boolean cached;
    /** Bytes downloaded, or the playing position the player stored. */
    public int progress;
    /** The local file, once one is assigned. */
    public String cachePath;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The shared entry for an address the cache does not know. */
    public static CacheItem getEmpty() {
        return EMPTY;
    }
}
