/*
 * Reads the artist, album and year tags of a remote file off the main thread with
 * MediaMetadataRetriever and hands them to the listener given at construction. doInBackground
 * opens the first address with empty request headers and fills a TrackInfo through readTags.
 * release frees the retriever whether reading worked or failed. onPostExecute then passes the
 * result to the listener on the main thread.
 */
package com.renmelin.popularacudedicatii;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its address. */
public class StreamMetadataTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Casting null gives null, so the listener gets null for a failed read.
        listener.onTrackInfo((TrackInfo) result);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // nothing is held after release
        }
    }
}
