package com.renmelin.popularacudedicatii;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks, with the current track and the shuffle and repeat modes. The id is the class
 * name of the station that owns the list.
 */
public class Playlist extends PlaylistMetadata {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The repeat modes cycle from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next; AUTOMATIC is the player moving on at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: an entry that names a playlist file (.pls, .m3u) is replaced by the tracks that file lists. */
    public enum ExpandMode { AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    /** Asset tracks are looked up under this folder when it is set. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state the list rows show. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is current. setCurrentIndex, previous and advance keep it between -1 and
     * size() - 1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The check on 0 or above keeps "no current track" from matching index -1.
        return index >= 0 && index == currentIndex;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        // With 5 items, 0 or -1 goes to 4 and 3 goes to 2.
        currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
    }

    /**
     * Moves to the next track: in shuffle mode to another random one. A manual move goes round from the last
     * track to the first. At the end of a track, ONE_TRACK stays on it, ALL_TRACKS goes round, and OFF leaves no
     * track current after the last one.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) return;
        // ONE_TRACK holds only while a track is current; with none, a track is picked as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return;
        // nextInt needs a bound above 0, so a single track takes the sequential path.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // With 5 items and track 2 current, nextInt(4) gives 0 to 3 and 2 or 3 are shifted to
            // 3 or 4. Track 2 is never picked again at once, and every other track has the same
            // chance.
            int next = random.nextInt(items.size() - 1);
            currentIndex = (next >= currentIndex ? next + 1 : next);
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // Only the end of a track with repeat OFF leaves no track current. A manual next wraps
            // to the first track.
            currentIndex = (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF ? -1 : 0);
        }
    }

    /** The position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This compares by identity, so an equal item elsewhere in the list is not found.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    /** The position of the first item with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null address matches nothing, not even an item whose address is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** The address of item i, which is also its key in the audio cache; null for an index out of range. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same station's playlist: the ids match. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist instance. */
    public boolean matches(Object other) {
        // This is identity, unlike isSameAs, which only compares ids.
        return this == other;
    }

    /**
     * Run before the player's list is compared with a station's list. Comparisons read only the lists' own
     * ids and instances, so there is nothing to set up.
     */
    public static void prepare() {
    }

    /**
     * A station's list goes through its PlaylistManager (load, expand, save) when one of its live streams is
     * given as a playlist file (.pls, .m3u) that has to be resolved; otherwise it is built from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so entries beyond it are never looked at.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isLiveStream() && isPlaylistFile(files[i])) return true;
        }
        return false;
    }

    static boolean isPlaylistFile(String url) {
        if (url == null) return false;
        String path = url.toLowerCase(Locale.US);
        // The query is cut off and the text lowercased, so "x.PLS?sid=1" counts as a playlist
        // file.
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * The keys must stay in step with fromJson. A put with a null value leaves the key out, and
     * fromJson's optString reads it back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeMetadata(json);
        json.put("id", id);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("type", item.type.name());
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.readMetadata(json);
        playlist.id = json.optString("id", null);
        playlist.folder = json.optString("folder", null);
        // Stored with name(), so renaming a mode constant makes older saved files unreadable.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // The address and type are required; the other fields may be missing.
            AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        // Applied after the items are added because setCurrentIndex checks against the list. A
        // saved index out of range becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist file, "RadioNNNNNN_playlist.json" in the app's files. The file holds the time
     * it was saved. Cancelling (setting state to CANCELLED, from any thread) stops a read or write that is
     * under way.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by the thread that reads or
         * writes.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void begin() {
            // Only PENDING moves on, so a loader cancelled before it starts stays cancelled.
            if (state == LoaderState.PENDING) state = LoaderState.RUNNING;
        }

        private void end() {
            // Only RUNNING becomes DONE, so a cancel during the work is not overwritten; fail()
            // likewise leaves CANCELLED alone.
            if (state == LoaderState.RUNNING) state = LoaderState.DONE;
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
        }

        /** @throws FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                String text = readText(in, this);
                // A cancelled read may hold part of the file, so it is never parsed. The state
                // stays CANCELLED, and getPlaylist returns null.
                if (isCancelled()) return;
                loaded = new JSONObject(text);
                // A file without a timestamp fails here as not a playlist file.
                timestamp = loaded.getLong("timestamp");
                end();
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject json = playlist.toJson();
                // The save time goes only into the file, not into the Playlist.
                json.put("timestamp", System.currentTimeMillis());
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                // The last cancel check comes before the file is opened, since opening it empties
                // the old file. Once writing has begun it is not stopped.
                if (isCancelled()) throw new InterruptedIOException("Cancelled");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                end();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The loaded playlist; null when nothing was loaded, or the load was cancelled or failed. */
        public Playlist getPlaylist(Context context) {
            if (loaded == null || state != LoaderState.DONE) return null;
            try {
                // Parsed again on each call, so every call returns a new Playlist.
                return fromJson(loaded);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }
    }

    /**
     * Builds a playlist. A station builds the empty list that its PlaylistManager starts from, or builds its
     * list straight from its arrays; a PlaylistManager adds the tracks of the station's arrays and, in AUTOMATIC
     * mode, replaces each playlist file (.pls, .m3u) by the tracks it lists. cancel() may come from another
     * thread while tracks are added.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The playlist's folder (for asset tracks). */
        public String path;
        /** The owning station's class name: the playlist's id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The track that is current in the built list, -1 for none. */
        public int currentTrack = -1;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the adding loop.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        /** Adds the tracks of a station's four arrays, as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // Playlist files are added as they are, and the state is not changed.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /** Adds the tracks of the four parallel arrays, resolving playlist files in AUTOMATIC mode. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) state = State.RUNNING;
            try {
                // Cancel is checked between entries only; a resolve already under way runs on,
                // bounded by its timeouts.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                    if (expandMode == ExpandMode.AUTOMATIC && isPlaylistFile(files[i])) {
                        // A failing resolve stops the whole loop, and build() then returns null.
                        resolve(files[i], entry(titles, i), entry(descriptions, i), type);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // Only RUNNING becomes DONE, so a cancel during the loop is kept.
                if (state == State.RUNNING) state = State.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                if (state != State.CANCELLED) state = State.FAILED;
            }
            return this;
        }

        /** The playlist; null when adding the tracks failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander still builds, as the empty starting list or the list built by
            // fromResources.
            if (state == State.FAILED || state == State.CANCELLED) return null;
            Playlist playlist = new Playlist();
            playlist.copyMetadataFrom(this);
            playlist.id = ownerClassName;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the playlist's own list, so later additions to the
            // expander do not appear in it.
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentTrack);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String entry(String[] array, int i) {
            // A missing entry becomes "", so titles, descriptions and types may be shorter than
            // files without throwing.
            return (array != null && i < array.length) ? array[i] : "";
        }

        /**
         * Adds the tracks that a .pls or .m3u file lists. A track without its own title takes the entry's title,
         * numbered when the file lists more than one.
         */
        private void resolve(String fileUrl, String title, String description, AudioItem.TrackType type) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String text;
            try {
                // Only 200 is accepted here, unlike the downloader, which takes any 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fileUrl);
                }
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in, null);
                }
            } finally {
                connection.disconnect();
            }
            List<String[]> tracks = parsePlaylistFile(text);
            // A file with no tracks is an error, so the station's list is not built without that
            // stream.
            if (tracks.isEmpty()) throw new IOException("No tracks in " + fileUrl);
            for (int n = 0; n < tracks.size(); n++) {
                String trackTitle = tracks.get(n)[1];
                if (trackTitle == null || trackTitle.isEmpty()) {
                    // With the title "Radio", three untitled tracks become "Radio 1", "Radio 2"
                    // and "Radio 3"; a single one stays "Radio".
                    trackTitle = tracks.size() > 1 ? title + " " + (n + 1) : title;
                }
                items.add(new AudioItem(tracks.get(n)[0], trackTitle, description, type));
            }
        }
    }

    /**
     * The tracks of a playlist file as {address, title} pairs, in order: a .pls file ("[playlist]" with FileN
     * and TitleN keys) or an .m3u file (one address a line, "#EXTINF:length,title" before it; other "#" lines
     * are comments).
     */
    static List<String[]> parsePlaylistFile(String text) {
        List<String[]> tracks = new ArrayList<>();
        // Splits on "\n" and "\r\n"; a lone "\r" does not end a line.
        String[] lines = text.split("\r?\n");
        boolean pls = false;
        for (String line : lines) {
            // One "[playlist]" line anywhere, in any case, makes the whole text a .pls.
            if (line.trim().equalsIgnoreCase("[playlist]")) pls = true;
        }
        if (pls) {
            List<Integer> numbers = new ArrayList<>();
            java.util.Map<Integer, String[]> byNumber = new java.util.HashMap<>();
            for (String raw : lines) {
                String line = raw.trim();
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                boolean file = key.startsWith("file");
                // Other keys, such as NumberOfEntries, Length1 and Version, are skipped.
                if (!file && !key.startsWith("title")) continue;
                int number;
                try {
                    // "file12" gives 12 and "title3" gives 3. A bare "file" or "title" fails to
                    // parse and is skipped.
                    number = Integer.parseInt(key.substring(file ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] track = byNumber.get(number);
                if (track == null) {
                    track = new String[2];
                    byNumber.put(number, track);
                    numbers.add(number);
                }
                // When a key repeats, the later value wins.
                track[file ? 0 : 1] = value;
            }
            // Sorted by number, not by order in the file: File2 comes before File10.
            java.util.Collections.sort(numbers);
            for (int number : numbers) {
                // A title without a matching FileN is dropped.
                if (byNumber.get(number)[0] != null) tracks.add(byNumber.get(number));
            }
        } else {
            String title = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:213,Song" gives "Song". The title applies only to the next address
                    // line and is then cleared.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Lines such as "#EXTM3U" and other "#" lines never reach here.
                    tracks.add(new String[]{line, title});
                    title = null;
                }
            }
        }
        return tracks;
    }

    /** Reads a whole UTF-8 text, stopping early when the loader (if any) is cancelled. */
    private static String readText(InputStream in, PlaylistLoader loader) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            // Checked after each read, so the chunk read when the cancel is seen is dropped and
            // the text returned is partial.
            if (loader != null && loader.isCancelled()) break;
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
