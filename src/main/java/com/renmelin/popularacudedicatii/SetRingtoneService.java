/*
 * Copies an audio item's bytes into the public folder for the requested sound type, registers the
 * copy with the media store, and makes that entry the system default for the type. onHandleIntent
 * drives each request, taking the source stream from open and the folder from directoryFor, and
 * always ends with a local broadcast except when the intent itself is null.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) to the shared ringtone, notification or alarm folder and makes it
 * the phone's default sound of that type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.renmelin.popularacudedicatii.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        // A missing item or uri, or a live stream, skips straight to the ERROR reply.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                // The file is named after the uri's last path segment, so "songs/a.mp3" becomes
                // "a.mp3"; an existing file of that name is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(directoryFor(type)),
                        Uri.parse(item.uri).getLastPathSegment());
                // Creates the folder so the output stream can open the file.
                target.getParentFile().mkdirs();
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                // For the three known types exactly one of these flags is true.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                // A failed insert leaves done false, so no default is set and ERROR is sent.
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                // Runtime failures, such as a uri with no path segment, also end in the ERROR
                // reply.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset path: folder "tracks" and uri "a.mp3"
            // open "tracks/a.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // Any non-asset uri is read as a remote URL.
        return new URL(item.uri).openStream();
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other type value falls back to the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
