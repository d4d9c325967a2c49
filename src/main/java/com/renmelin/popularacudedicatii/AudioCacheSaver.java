package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME into that index file in the app's files, and answers
 * SAVED or ERROR with the FILENAME. Started with startForegroundService, so it goes to the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Distinct from AudioService's 1 and the updater's 3, so the foreground notifications do not
     * replace one another.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String BROADCAST_PREFIX = "com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater run under. Its channel is the one AudioCacheService, which
     * starts them both, creates in its onCreate.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon or the
        // system stops the app. Doing it in onCreate covers every queued request.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so both an unregistered map and a failed write answer ERROR.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtra(EXTRA_FILENAME, fileName));
    }
}
