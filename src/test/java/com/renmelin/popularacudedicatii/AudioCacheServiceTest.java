/*
 * Tests AudioCacheService by sending it action intents whose names are built from the package
 * prefix. Each test gets the cache service from its Host as that Host's single running instance,
 * so the assertions read the same object that handled the intents. start runs an intent and then
 * settles the Host. Settling also runs services the cache service starts on the way, such as the
 * AudioService play request behind an autoplay intent. Downloads come from StreamServer at
 * BASE_URL.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.renmelin.popularacudedicatii.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** AudioCacheService started by its own intents, with the host running the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.renmelin.popularacudedicatii.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String FILENAME = PREFIX + "extra.FILENAME";
    /**
     * StreamServer serves this file, and the first test compares the stored bytes with
     * StreamServer.audioBytes(65536).
     */
    private static final String SONG = StreamServer.BASE_URL + "/audio/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The shadow's storage state is set before the Host and the service are created, so the
        // service sees mounted storage from its creation.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    private Intent action(String name) {
        // For example, "DOWNLOAD" becomes
        // "com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD". The explicit class lets
        // Host.run find the service through the intent's component.
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** Starts the cache service with an intent; the host runs the services it starts on the way. */
    private void start(Intent intent) {
        host.run(intent);
        // Settling after the run lets started services and main-thread messages finish before a
        // test asserts anything.
        host.settle();
    }

    @Test
    public void downloadStoresTheFileAndPlaysItWhenAsked() throws Exception {
        // A one-track playlist whose only entry is SONG, so that the autoplay intent's track index
        // 0 points at the downloaded file.
        host.audioService.setPlaylist(new Playlist.PlaylistExpander("id", "Songs").addTracks(new String[]{SONG},
                new String[]{"Song"}, new String[]{""}, new String[]{"file"}).build());
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(CacheState.DOWNLOADED, service.getItem(SONG).state);
        assertTrue(service.isCached(SONG));
        assertArrayEquals(StreamServer.audioBytes(65536), Files.readAllBytes(Paths.get(service.getCachePath(SONG))));
        // Playing shows that the autoplay PendingIntent reached AudioService through the Host.
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is already there: nothing is fetched and the service does not stay in the foreground.
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        assertEquals(CacheState.READY, service.getItem(SONG).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeOrNoAnswerEndsInErrorWithNothingStored() throws Exception {
        // There are two ways to fail: the server answers with an HTML page, or nothing answers on
        // port 1 of localhost.
        for (String uri : new String[] {StreamServer.BASE_URL + "/page.html", "http://localhost:1/x"}) {
            start(action("DOWNLOAD").putExtra(FROM_URI, uri));
            assertEquals(uri, CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            // The directory that would hold the cached file is empty, so a failed download leaves
            // no partial file behind.
            assertEquals(uri, 0, new File(service.getCachePath(uri)).getParentFile().list().length);
        }
    }

    @Test
    public void theFirstFileChosenKeepsWhatWasCachedBefore() throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        // Choosing a cache file for the first time must not drop the entry downloaded just before.
        service.selectFile("chosen.dat");
        host.settle();
        assertTrue(service.isCached(SONG));
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        File file = new File(service.getCachePath(SONG));
        assertTrue(file.exists());

        start(action("DELETE").putExtra(FROM_URI, SONG));
        // The file goes on an AsyncTask's thread and its result comes back through the main looper.
        host.waitFor(() -> !service.isCached(SONG));
        assertFalse(service.isCached(SONG));
        // Deleting keeps the entry in the map but sets it back to READY.
        assertEquals(CacheState.READY, service.getItem(SONG).state);
        assertFalse(file.exists());
    }

    @Test
    public void indexSavedBySaveCacheIsReadBackByLoadCache() throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        start(action("SAVE_CACHE").putExtra(FILENAME, "audio_cache.dat"));
        start(action("LOAD_CACHE").putExtra(FILENAME, "audio_cache.dat"));

        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        // The loaded map is a separate object read back from the file, not the service's live map.
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isCached(SONG));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(SONG));
        assertEquals(service.getCachePath(SONG), loaded.getCachePath(SONG));
    }
}
