package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelin.popularacudedicatii.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH inside the index file AUDIO_CACHE_FILENAME (a download finished
 * after the service moved on to another index), starting that file if there is none, and answers SAVED or ERROR with
 * the extras it was given, AUTOPLAY and AUTOPLAY_INTENT among them. Started with startForegroundService, so it goes
 * to the foreground as it is created.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private static final String PREFIX = "com.renmelin.popularacudedicatii.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action gets no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap;
            try {
                // A missing index starts empty so the finished download is still recorded. A
                // corrupt one falls through to ERROR, and nothing is saved over it.
                cacheMap = AudioCacheMap.load(this, fileName);
            } catch (FileNotFoundException e) {
                cacheMap = new AudioCacheMap(null);
            }
            // This map is freshly loaded and not the one AudioCacheService holds, so no status
            // listener hears these changes.
            cacheMap.setCachePath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            cacheMap.setIsCached(key, true);
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(request));
    }
}
