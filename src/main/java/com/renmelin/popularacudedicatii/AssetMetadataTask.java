/*
 * Reads the tags of an asset track. doInBackground points a MediaMetadataRetriever at the asset's
 * bytes and hands it to StreamMetadataTask.readTags, then releases the retriever and closes the
 * descriptor whether or not reading worked. onPostExecute passes the result to the listener as a
 * TrackInfo, or null when setDataSource or reading threw a RuntimeException.
 */
package com.renmelin.popularacudedicatii;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file packaged in the app's assets. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover the whole package file, so the start offset and length
            // are what pick out this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // the descriptor is gone either way
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failed read reaches the listener as null.
        listener.onTrackInfo((TrackInfo) result);
    }
}
