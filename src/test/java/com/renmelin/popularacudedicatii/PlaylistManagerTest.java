/*
 * Tests Radio168543_PlaylistManager by calling onHandleIntent directly through Host.handle. handle
 * then idles the main looper and reads the status the manager recorded. manager() clears the
 * static current playlist first, so each load starts with no playlist installed. savePlaylist
 * writes the app-private file through PlaylistLoader and then rewrites its JSON timestamp field to
 * make the file look older.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules a station's PlaylistManager keeps when it loads, expands and saves the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Radio168543_playlist.json";
    /**
     * Action names carry the station's own prefix, while extras use the shared PlaylistManager
     * prefix in EXTRA.
     */
    private static final String PREFIX = "com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.";
    private static final String EXTRA = "com.renmelin.popularacudedicatii.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Radio168543_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A maximum age of 0 means no limit, as refusesAnOlderFileUnlessTheAgeIsNotLimited shows.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** Saves a two-track playlist and dates the file the given time back. */
    private void savePlaylist(long ageMillis) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio168543.class.getName(), "Radio");
        Playlist playlist = expander.addTracks(new String[]{"http://a/1", "http://a/2"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"stream", "stream"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp becomes now minus the age; for example, 60000 makes the file one minute
        // old.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private PlaylistStatus handle(Radio168543_PlaylistManager manager, Intent intent) throws Exception {
        Host.handle(manager, intent);
        // Idling delivers whatever the manager posted to the main thread before its status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return Radio168543_PlaylistManager.getStatus(manager);
    }

    private Radio168543_PlaylistManager manager() {
        Radio168543_PlaylistManager.setCurrentPlaylist(null);
        return Robolectric.buildService(Radio168543_PlaylistManager.class).create().get();
    }

    @Test
    public void acceptsAFileUpToItsMaximumAge() throws Exception {
        savePlaylist(60000L);
        // A file 60,000 ms old is within a maximum of 86,400,000 ms (one day), so it gives FRESH
        // and installs both tracks.
        assertEquals(PlaylistStatus.FRESH, handle(manager(), load(86400000L)));
        assertEquals(2, Radio168543_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void refusesAnOlderFileUnlessTheAgeIsNotLimited() throws Exception {
        savePlaylist(2 * 86400000L);
        // A file two days old against a one-day maximum gives STALE and leaves no playlist
        // installed.
        assertEquals(PlaylistStatus.STALE, handle(manager(), load(86400000L)));
        assertNull(Radio168543_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, handle(manager(), load(0L)));
    }

    @Test
    public void tellsAMissingFileFromABrokenOne() throws Exception {
        // With no file, the result is NOT_FOUND. A file holding "not json" instead gives
        // ERROR_LOADING.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(manager(), load(0L)));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(manager(), load(0L)));
    }

    @Test
    public void aCancelledManagerDropsWhatItLoads() throws Exception {
        savePlaylist(0L);
        Radio168543_PlaylistManager manager = manager();
        // CANCEL goes through onStartCommand before the load is handled, and the same instance
        // then handles the load.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Radio168543_PlaylistManager.class), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(manager, load(0L)));
        assertNull(Radio168543_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsThePlaylistFileAndSavesTheResult() throws Exception {
        StreamServer.start();
        // An empty playlist with the station's class name as its id is installed for EXPAND to
        // fill.
        Radio168543_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        Radio168543_PlaylistManager.getCurrentPlaylist().id = Radio168543.class.getName();
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Radio168543_PlaylistManager.class);
        // These resource ids name the station's arrays of track files, titles, descriptions and
        // types, which expansion reads.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio168543_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio168543_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio168543_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio168543_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Radio168543_PlaylistManager manager = Robolectric.buildService(Radio168543_PlaylistManager.class).create().get();
        assertEquals(PlaylistStatus.SAVED, handle(manager, expand));
        Playlist expanded = Radio168543_PlaylistManager.getCurrentPlaylist();
        // The second entry's address is StreamServer's stream 2 of radio168543, so the listed file
        // was fetched and expanded.
        assertEquals(StreamServer.streamUrl("radio168543", 2), expanded.getItem(1).uri);
        assertNotNull(app.getFileStreamPath(FILE));
        // The saved result loads back as FRESH when the age is not limited.
        assertEquals(PlaylistStatus.FRESH, handle(manager, load(0L)));
    }
}
