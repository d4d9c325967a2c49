package com.renmelin.popularacudedicatii;

import android.content.Context;
import android.os.Environment;

import com.renmelin.popularacudedicatii.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's index: one CacheItem per remote address. The service changes it on the main thread while the
 * saver writes it out on its worker thread, hence the concurrent map. An index file, in the app's files, is a JSON
 * object keyed by address: {"http://...": {"state": "DOWNLOADED", "cached": true, "progress": 0, "cachePath": "..."}}.
 */
public class AudioCacheMap {
    /**
     * Where the map would report the cache files it deleted. The service sets it with the status listener; no member
     * here deletes a file (the service deletes them itself), so the map only holds it.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** Stands for "no index"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The app's own folder on shared storage (what getExternalFilesDir gives): the map has no Context, and the
     * service downloads only while shared storage is mounted. From API 19 on it needs no storage permission.
     */
    private static final String CACHE_FOLDER = "Android/data/com.renmelin.popularacudedicatii/files/audio_cache";

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * Iterating a ConcurrentHashMap in save() does not throw while the main thread adds entries.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Null for an address the map does not hold (or a null one, which a concurrent map cannot look up). */
    private CacheItem find(String fromUri) {
        return fromUri == null ? null : items.get(fromUri);
    }

    /**
     * Setters create the entry on first write. Unlike find, this does not guard a null address,
     * and the concurrent map throws NullPointerException on it.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /** Takes in the other map's entries; where both hold an address, the other map's entry, the newer one, wins. */
    public void mergeCacheMap(AudioCacheMap other) {
        // Entries are copied by reference, so afterwards both maps hold the same CacheItem
        // objects, and a change made through one shows in the other.
        items.putAll(other.items);
    }

    public boolean contains(String fromUri) {
        return find(fromUri) != null;
    }

    /** The entry, or the shared empty one for an address the map does not hold. */
    public CacheItem get(String fromUri) {
        CacheItem item = find(fromUri);
        // The empty item is shared by every unknown address, so callers must not write to it.
        return item != null ? item : CacheItem.getEmpty();
    }

    public boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null && item.cached;
    }

    public void setIsCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public CacheState getStatus(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null ? item.state : CacheState.NONE;
    }

    /** The status listener hears of a state only when it differs from the one before. */
    public void setStatus(String fromUri, CacheState status) {
        CacheItem item = entry(fromUri);
        // Setting the same state again raises no callback.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /** "" while no file is assigned. */
    public String getCachePath(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null && item.cachePath != null ? item.cachePath : "";
    }

    public void setCachePath(String fromUri, String path) {
        entry(fromUri).cachePath = path;
    }

    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * The address's last path segment, kept readable for the download notification, behind the address's hash so
     * that equal names from different addresses do not meet.
     */
    public String generateCachePath(String fromUri) {
        String name = fromUri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // A negative hash prints unsigned (-1 gives "ffffffff"), so the prefix never has a minus
        // sign.
        return new File(getCacheFolder(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /** Reads an index file from the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        try {
            // The bytes are decoded once, after the whole file is read, so a character split
            // across two reads still decodes correctly.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject entry = json.getJSONObject(fromUri);
                CacheItem item = map.entry(fromUri);
                // An unknown state name, a missing "state", "cached" or "progress", or a wrong
                // type rejects the whole file. Only cachePath may be absent, and it then reads as
                // null.
                item.state = CacheState.valueOf(entry.getString("state"));
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                item.cachePath = entry.optString("cachePath", null);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A corrupt index is thrown as a plain IOException, so the loader answers ERROR, not
            // FILE_NOT_FOUND.
            throw new IOException("Not an audio cache index: " + fileName, e);
        }
        return map;
    }

    /** Writes the map into an index file in the app's files, replacing what was there. */
    void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (CacheItem item : items.values()) {
                // JSONObject.put with a null value leaves the key out, which matches optString's
                // null default on load.
                json.put(item.fileName, new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                        .put("progress", item.progress).put("cachePath", item.cachePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE overwrites the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
