package com.renmelin.popularacudedicatii;

import android.os.Environment;

/** When the audio cache may keep and fetch files: only while shared storage is mounted. */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheAvailable() {
        // The constant comes first, so a null storage state gives false instead of throwing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept, and marked as cached, while the cache is there. */
    public static boolean isCacheEnabled() {
        // Both settings follow storage availability alone, with no separate switch.
        return isCacheAvailable();
    }

    /** Downloads that were queued are fetched again while the cache is there. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
