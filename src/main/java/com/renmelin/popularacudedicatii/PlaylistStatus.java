package com.renmelin.popularacudedicatii;

/**
 * What a station's PlaylistManager last did with its playlist file. LOAD ends in FRESH, STALE, NOT_FOUND,
 * ERROR_LOADING or CANCELLED_LOADING; EXPAND in EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING; SAVE in SAVED
 * or ERROR_SAVING. UNKNOWN when nothing is stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Constant names travel as strings in the manager's STATUS extra and are read back with
     * valueOf, so renaming a constant breaks the receivers.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
