package com.renmelin.popularacudedicatii;

/** The tags of a file; a null field means the file has no such tag. */
public class TrackInfo {
    /**
     * The year stays text, as extractMetadata returns it, and is never parsed.
     */
    public String artist;
    public String album;
    public String year;
}
