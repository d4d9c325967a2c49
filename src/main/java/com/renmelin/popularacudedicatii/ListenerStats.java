package com.renmelin.popularacudedicatii;

/** The statistics a Shoutcast-style stream server reports on its /7.html page. */
public class ListenerStats {
    /**
     * Built once, so empty() always returns this same reference. A new ListenerStats holding the
     * same zeros is a different object and does not count as empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source, 0 otherwise. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "no statistics"; callers compare with it by reference. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song on air, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
