package com.renmelin.popularacudedicatii;

/** Receives the tags that AssetMetadataTask or StreamMetadataTask read; null when they could not be read. */
public interface TrackInfoListener {
    /**
     * Called on the main thread; a null trackInfo means the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
