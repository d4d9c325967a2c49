package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renmelin.popularacudedicatii.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService started by its own intents, with this test as the host that runs the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.renmelin.popularacudedicatii.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String FILENAME = PREFIX + "extra.FILENAME";
    private static final String SONG = StreamServer.BASE_URL + "/audio/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        StreamServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    /**
     * Starts the cache service with an intent, then does the host's part, which Robolectric leaves undone: runs each
     * service started on the way on this thread, letting the local broadcasts arrive in between. Returns the intents
     * started for anything but those services.
     */
    private List<Intent> start(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        List<Intent> others = new ArrayList<>();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return others;
            }
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) {
                others.add(started);
                continue;
            }
            IntentServiceController<? extends IntentService> host =
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create();
            handle.invoke(host.get(), started);
            host.destroy();
        }
    }

    @Test
    public void downloadStoresTheFileAndPlaysItWhenAsked() throws Exception {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        List<Intent> others = start(action("DOWNLOAD").putExtra(FROM_URI, SONG)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(CacheState.DOWNLOADED, service.getItem(SONG).state);
        assertTrue(service.isCached(SONG));
        assertArrayEquals(StreamServer.audioBytes(65536), Files.readAllBytes(Paths.get(service.getCachePath(SONG))));
        assertEquals(1, others.size());
        assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is already there: nothing is fetched and the service does not stay in the foreground.
        assertTrue(start(action("DOWNLOAD").putExtra(FROM_URI, SONG)).isEmpty());
        assertEquals(CacheState.READY, service.getItem(SONG).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeOrNoAnswerEndsInErrorWithNothingStored() throws Exception {
        for (String uri : new String[] {StreamServer.BASE_URL + "/page.html", "http://localhost:1/x"}) {
            start(action("DOWNLOAD").putExtra(FROM_URI, uri));
            assertEquals(uri, CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertEquals(uri, 0, new File(service.getCachePath(uri)).getParentFile().list().length);
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        File file = new File(service.getCachePath(SONG));
        assertTrue(file.exists());

        start(action("DELETE").putExtra(FROM_URI, SONG));
        // The file goes on an AsyncTask's thread and its result comes back through the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (service.isCached(SONG) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.isCached(SONG));
        assertEquals(CacheState.READY, service.getItem(SONG).state);
        assertFalse(file.exists());
    }

    @Test
    public void indexSavedBySaveCacheIsReadBackByLoadCache() throws Exception {
        start(action("DOWNLOAD").putExtra(FROM_URI, SONG));
        start(action("SAVE_CACHE").putExtra(FILENAME, "audio_cache.dat"));
        start(action("LOAD_CACHE").putExtra(FILENAME, "audio_cache.dat"));

        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isCached(SONG));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(SONG));
        assertEquals(service.getCachePath(SONG), loaded.getCachePath(SONG));
    }
}
