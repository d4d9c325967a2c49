package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache index FILENAME from the app's files and registers it with AudioCacheService under that name,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with the extras it was given (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered under the same name its index was read from.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a kind of IOException. It must be caught first so a missing
            // file answers FILE_NOT_FOUND and not ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, e.g. "...broadcast.LOADED". The request's
        // extras are copied so receivers know which file and flag are being answered.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
