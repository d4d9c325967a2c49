/*
 * Keeps an in-memory audio cache map (download URI to cached item) for the currently selected
 * cache file, and drives four helper services: the file downloader, the cache loader, the cache
 * saver and the cache updater. It starts them with intents and reacts to their in-process local
 * broadcasts through four inner receivers, then relays results to clients as its own local
 * broadcasts. The receivers and public methods share mutable state: the current file name and map,
 * the names of the file being saved or loaded, the set of pending download URIs, and a count of
 * active downloads that keeps the service in the foreground. A static registry of maps keyed by
 * file name lets a map outlive a file switch and be found again by name. Switching files saves the
 * old map under its name before the new one is loaded; the loader's reply then completes the
 * switch.
 */
package com.renmelin.popularacudedicatii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.renmelin.popularacudedicatii.CacheItem.CacheState;
import com.renmelin.popularacudedicatii.FileDeleteTask.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients drive it either by starting it with one of the action intents handled in onStartCommand
 * or by binding and calling the public methods through the binder that onBind returns.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Preferences file holding one "notfound_" plus file name flag per cache file; markNotFound
     * sets the flag and loadAndMerge reads it to skip files that were already merged or found
     * missing.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Static, so registered maps survive this instance; created lazily by registerCacheMap as a
     * ConcurrentHashMap. The saver intent carries only a file name, and the map to write stays
     * reachable by that name through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Together with lastSaveTime this decides hasChangedSinceSave: it is bumped on every item
     * status change and after a load completes, while lastSaveTime is set when the saver confirms
     * the file being saved.
     */
    private long lastUpdateTime = 0;
    private long lastSaveTime = 0;
    /**
     * Name of the cache file that cacheMap belongs to, empty until selectFile runs. Each download
     * carries it as AUDIO_CACHE_FILENAME, so a reply can be matched back to the file it was
     * started for.
     */
    private String currentFileName = "";
    /**
     * Name of the file the saver is writing; startSaver will not start a second save under the
     * same name while it is set, and only saver replies for this name are acted on. Reset to "" in
     * onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the file the loader is reading; startLoader ignores a request for this same name,
     * and CANCELLED, FILE_NOT_FOUND and ERROR loader replies are matched against it.
     */
    private String loadingFileName;
    /**
     * A file to load once the saver answers; every saver outcome starts it and clears it, and
     * startLoader also clears it when it loads that name directly.
     */
    private String queuedFileName = "";
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The current map. It is replaced by setCurrentCache and by merge loads, and it is null after
     * onDestroy, which is why every public accessor checks it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download has been started and not yet finished. Whenever the last one is removed
     * the set is dropped to null instead of kept empty, so isPending tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads that have not yet reported an outcome. Each outcome decrements
     * it and clamps it at 0. For example, with two downloads started it is 2; the first DOWNLOADED
     * leaves 1 and the service stays in the foreground; the second gives 0, which saves the cache
     * and calls stopForeground(true), removing the notification.
     */
    private int activeDownloads;
    /**
     * Installed as the status listener of whichever map is current. Every item status change marks
     * the cache as changed by moving lastUpdateTime forward, relays a STATUS_CHANGE broadcast
     * carrying the enum name and the URI, and then calls statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheState status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent newIntent = new Intent();
            newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.STATUS_CHANGE");
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra("com.renmelin.popularacudedicatii.extra.STATUS", status.name());
            newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private StatusListener statusListener;
    /**
     * Set first thing in onCreate; every broadcast this class sends or receives goes through it,
     * so no broadcasting method can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles replies from the updater service, which records downloads into cache files other
     * than the current one (see the forwarding in FileDownloaderReceiver). For a URI that is still
     * pending, each reply clears it from the pending set and lowers the active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            boolean autoPlay;
            PendingIntent autoPlayIntent;
            // SAVED fires the autoplay intent when one was requested, then always broadcasts
            // DOWNLOADED. Only a pending URI also adjusts the count, because only those were
            // counted when started.
            if ("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.PATH");
                    autoPlay = intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // A PendingIntent that was cancelled throws here; the exception is
                            // dropped so that the bookkeeping below still runs.
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast goes out before the count drops, so listeners
                        // hear the result before any save or stopForeground that the last download
                        // triggers.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Clamping to 0 keeps a stray extra reply from driving the count negative,
                        // which would keep later downloads from ever reaching 0.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.persistCache();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A URI that is not pending here was not counted by this instance, so only the
                    // broadcast is sent.
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.persistCache();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.persistCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for two kinds of load. A plain load completes a file switch and is
     * matched against currentFileName or loadingFileName. A MERGE_AND_DELETE load comes from
     * loadAndMerge and folds another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            boolean mergeAndDelete;
            if ("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.MERGE_AND_DELETE", false);
                    // Merge load: the map registered under the loaded name becomes current, with
                    // the previous current map merged into it. It is registered under the current
                    // file name, the source file is deleted, the source name is flagged as not
                    // found, and its registry entry is dropped. A merge reply for the current
                    // file's own name is ignored.
                    if (mergeAndDelete) {
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
                            if (newCacheMap != null) {
                                // take over the loaded map (merged with the current one), then delete its file
                                newCacheMap.deleteListener = AudioCacheService.this.mapListener;
                                newCacheMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                // Merging is skipped when both references are the same map or when
                                // there is no current map, so a map is never merged into itself.
                                if (!(newCacheMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                    newCacheMap.mergeCacheMap(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = newCacheMap;
                                // Registering under the current name means the next save writes
                                // the merged contents to the current file, not to the one being
                                // merged away.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                File mergedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The delete result is ignored; the file counts as merged
                                    // whether or not its removal succeeds.
                                    new FileDeleteTask(new Callback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // From here on loadAndMerge skips this name, so the same file is
                                // never merged twice, even if its deletion failed.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Marking the cache as changed lets persistCache and
                                // ONLY_IF_CHANGED saves write the merged result.
                                AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            } else {
                                // With no map registered under the loaded name nothing is merged
                                // and no LOADED broadcast is sent.
                                return;
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing the loading name last lets startLoader accept this name again
                        // for a later reload.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies, but only for the file named in savingFileName. Every outcome clears
     * that name and then starts the queued load, if any. Only SAVED records the save time and
     * relays a SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // hasChangedSinceSave compares against this moment, so the cache counts as
                    // unchanged until the next status change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.SAVED");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
                    AudioCacheService.this.savingFileName = "";
                    // The queued load starts only once the saver has answered, whether it
                    // succeeded, was cancelled or failed.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A reply counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFileName. Otherwise it is applied to the current map only if that map already
     * holds the URI. A finished download for another file is also forwarded to the updater
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent = false;
            String action = intent.getAction();
            String tmpAudioCacheFileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.AUDIO_CACHE_FILENAME");
            if (tmpAudioCacheFileName != null && tmpAudioCacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrent = true;
            }
            String fromUri;
            String toPath;
            // DOWNLOADING sets the item status, adds the URI to the pending set (the set ignores
            // duplicates, such as the one download() already added), and relays a DOWNLOADING
            // broadcast with the target path.
            if ("com.renmelin.popularacudedicatii.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
                }
            }
            // This is a separate if rather than an else-if, but an action can equal only one of
            // these strings, so exactly one branch still runs.
            if ("com.renmelin.popularacudedicatii.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The download is recorded in the current map as cached and DOWNLOADED,
                    // autoplay fires when requested, the URI leaves the pending set, DOWNLOADED is
                    // broadcast and the count drops.
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setIsCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before the URI is removed, because isPending would be
                        // false afterwards. A reply for the current file lowers the count even
                        // when its URI was never in the pending set.
                        boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.persistCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download started for a different cache file is handed to the updater,
                    // which can record it in that file. This happens even when the current map
                    // also holds the URI, in which case both maps record it.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        toPath = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.TO_PATH");
                        // Nothing is forwarded unless the file name, the URI and the target path
                        // are all non-empty.
                        if (!(tmpAudioCacheFileName == null || tmpAudioCacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            Intent newIntent2 = new Intent("com.renmelin.popularacudedicatii.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                newIntent2.putExtras(intent.getExtras());
                            }
                            newIntent2.putExtra("com.renmelin.popularacudedicatii.extra.AUDIO_CACHE_FILENAME", tmpAudioCacheFileName);
                            newIntent2.putExtra("com.renmelin.popularacudedicatii.extra.KEY", fromUri);
                            newIntent2.putExtra("com.renmelin.popularacudedicatii.extra.PATH", toPath);
                            // The updater is started as a foreground service, so on Android 8 and
                            // later it must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent2);
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.renmelin.popularacudedicatii.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.renmelin.popularacudedicatii.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.TO_PATH");
                    String filePath = "";
                    if (toPath != null) {
                        filePath = toPath;
                        // 47 and 92 are the character codes of '/' and '\'. For example,
                        // "/cache/audio/a.mp3" has its last '/' at index 12, so the text shown is
                        // "a.mp3"; a path with neither separator is shown whole.
                        int lastPathPos = filePath.lastIndexOf(47);
                        if (lastPathPos < 0) {
                            lastPathPos = filePath.lastIndexOf(92);
                        }
                        if (lastPathPos >= 0) {
                            filePath = filePath.substring(lastPathPos + 1);
                        }
                    }
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.renmelin.popularacudedicatii.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.persistCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.ERROR");
                            newIntent.addCategory("android.intent.category.DEFAULT");
                            newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(newIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (isPending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.persistCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty key is ignored. A null map removes the entry, since a ConcurrentHashMap
     * cannot hold null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when no map has been registered yet, or when nothing
     * is stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Saves the current map under the current file name, but only when a status change or load
     * happened after the last confirmed save. startSaver still refuses when there is no current
     * name or that file is already being saved.
     */
    private void persistCache() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * apply() writes in the background, but the in-memory preferences change at once, so a
     * loadAndMerge right after this already sees the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Refuses a blank name, a null map, or a name that is already being saved. A save under a
     * different name may start while another is running; it takes over savingFileName, so only the
     * newest save's reply is matched. The map is registered before the saver starts so it can be
     * found under that name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no registered map for the file the current map (when mergeExisting is set) or else an
     * empty one is registered and a load started; the LOADED answer then completes the switch. An
     * existing map is reused and the previous map merged into it only when mergeExisting is set.
     */
    private void setCurrentCache(String fileName, boolean mergeExisting) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
        if (newCacheMap == null) {
            // For example, the first selectFile("a") while no file is current passes true here:
            // the existing in-memory map, with any items added before selection, is kept and
            // registered as "a". A later switch passes false and starts from a fresh empty map.
            if (!mergeExisting || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.mapListener);
            }
            this.cacheMap.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            newCacheMap.deleteListener = this.mapListener;
            newCacheMap.statusListener = this.cacheStatusListener;
            // The double negative means: merge only when merging was asked for, a current map
            // exists, and it is not already the same object.
            if (!(!mergeExisting || this.cacheMap == null || newCacheMap == this.cacheMap)) {
                newCacheMap.mergeCacheMap(this.cacheMap);
            }
            this.cacheMap = newCacheMap;
        }
        // Set on both paths. When a load was started, the LOADED handler recognizes the reply by
        // comparing against this name.
        this.currentFileName = fileName;
    }

    /**
     * The comparison is strict, so an update in the same millisecond as the last save counts as
     * unchanged.
     */
    private boolean hasChangedSinceSave() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * A single builder is created lazily on the "audio_cache" channel made in onCreate and reused
     * for every download. Callers overwrite its content text and progress each time, so the
     * notification shows the latest file.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * The set is created on first use because the code elsewhere drops it to null once it is
     * emptied.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Generic error broadcast whose FILE extra is empty, used when no file or message applies.
     */
    final void broadcastError() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.ERROR");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Ignores a blank name or the name already being loaded. The loading name stays set until the
     * loader replies, and a matching queued name is cleared so it is not loaded a second time
     * after a save.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Thin setters on the current item; they do nothing once onDestroy has cleared the map. Status
     * and progress changes go through the map's listener, so they also mark the cache as changed.
     */
    public final void setItemStatus(String fromUri, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemFlag(String fromUri, boolean isFlagged) {
        if (this.cacheMap != null) {
            this.cacheMap.setIsCached(fromUri, isFlagged);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * True only for a URI whose download this instance started or saw as DOWNLOADING and that has
     * not yet reported an outcome.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * The plain form of download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or a
     * new download has started. Returns false for no current map, a blank URI, or an unavailable
     * cache. For example, a cached URI whose file was removed falls through and is downloaded
     * again to a newly generated path.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        String toPath;
        Intent newIntent;
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Only this shortcut depends on overwrite; when it is set, a cached file is fetched again.
        if (!overwrite && this.cacheMap.isCached(fromUri)) {
            // already downloaded and still on disk: nothing to fetch
            toPath = this.cacheMap.getCachePath(fromUri);
            if (new File(toPath).exists()) {
                this.cacheMap.setStatus(fromUri, CacheState.READY);
                newIntent = new Intent();
                newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.ALREADY_IN_CACHE");
                newIntent.addCategory("android.intent.category.DEFAULT");
                newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TO_PATH", toPath);
                this.localBroadcastManager.sendBroadcast(newIntent);
                return true;
            }
        }
        // The cache availability check comes after the shortcut, so an item already on disk is
        // still reported as ALREADY_IN_CACHE when the cache is unavailable.
        if (!CacheSettings.isCacheAvailable()) {
            return false;
        }
        // The count is raised and the service put in the foreground only for a download that is
        // started; it drops again when a DOWNLOADED, CANCELLED or ERROR broadcast for a pending or
        // current-file URI arrives.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count rises before the downloader starts, so every reply the downloader sends later
        // finds it at least 1.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        ArrayList<String> blackList;
        // Setting QUEUED fires the status listener, which marks the cache as changed and tells
        // clients at once.
        this.cacheMap.setStatus(fromUri, CacheState.QUEUED);
        // The result of mkdirs is ignored; an existing folder is fine, and a failure surfaces
        // later as a downloader error.
        new File(this.cacheMap.getCacheFolder()).mkdirs();
        // The path is stored in the map before the intent is built, and the intent reads it back
        // from the map, so both always agree.
        toPath = this.cacheMap.generateCachePath(fromUri);
        this.cacheMap.setCachePath(fromUri, toPath);
        newIntent = new Intent(this, FileDownloader.class);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TO_PATH", this.cacheMap.getCachePath(fromUri));
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.ACCEPT_HEADER", "audio/*");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", autoPlay);
        // The current file name lets replies be matched to the cache they belong to. If the user
        // switches files before the download ends, the reply is forwarded to the updater instead.
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            newIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader is always told not to overwrite, whatever this method's overwrite
        // argument was; that argument only decided whether the cached shortcut above was skipped.
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.OVERWRITE", false);
        blackList = new ArrayList<>();
        blackList.add("text/html");
        newIntent.putStringArrayListExtra("com.renmelin.popularacudedicatii.extra.UNACCEPTABLE_MIME_TYPES", blackList);
        startService(newIntent);
        // The URI is marked pending after the downloader is started; the DOWNLOADING reply adds it
        // again, which the set ignores.
        addPending(fromUri);
        return true;
    }

    /**
     * A cancel request is sent only while the item is QUEUED or DOWNLOADING. The downloader's
     * CANCELLED reply then does the status and count bookkeeping.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = this.cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent newIntent = new Intent("com.renmelin.popularacudedicatii.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TIMESTAMP", System.currentTimeMillis());
                newIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(newIntent);
            }
        }
    }

    /**
     * Returns false when there is nothing to delete: no map, a blank URI, an unavailable cache, or
     * an item that is not cached. An empty stored path returns true without changing the item. The
     * map is captured so the callback updates the map that was current at the call, even if a file
     * switch replaces cacheMap in the meantime.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isCacheAvailable() || !this.cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = this.cacheMap.getCachePath(fromUri);
        final AudioCacheMap deleteMap = this.cacheMap;
        if (path == null || path.length() <= 0) {
            return true;
        }
        // An existing file is deleted in the background; on success the item goes back to uncached
        // READY and DELETED is broadcast, and on failure an ERROR broadcast with a message naming
        // the path is sent.
        if (new File(path).exists()) {
            new FileDeleteTask(new Callback() {
                @Override
                public final void onResult(boolean result) {
                    if (result) {
                        deleteMap.setIsCached(fromUri, false);
                        deleteMap.setStatus(fromUri, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }).execute(new String[]{path});
        } else {
            // A file that is already gone only has its record cleared, synchronously and without
            // any broadcast.
            this.cacheMap.setIsCached(fromUri, false);
            this.cacheMap.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    /**
     * Unlike broadcastError, this carries the affected file or URI and a readable message in
     * separate extras.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.ERROR");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.DELETED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Falls back to CacheItem.getEmpty() once onDestroy has cleared the map.
     */
    public final CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.get(fromUri);
        }
        return CacheItem.getEmpty();
    }

    public final boolean isAvailable(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getCachePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCachePath(fromUri);
        }
        return "";
    }

    /**
     * Starts a merge load of another cache file. Names flagged as not found and the current file
     * are skipped. loadingFileName is left alone, so a merge can run alongside a normal load, and
     * its replies are handled by the MERGE_AND_DELETE branches.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean alreadyMerged = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    alreadyMerged = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!alreadyMerged && !fileName.equals(this.currentFileName)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
                mergeIntent.putExtra("com.renmelin.popularacudedicatii.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * Selecting the current name does nothing. The first selection keeps the in-memory map and
     * merges it into the file's map. Any later switch registers the current map under its name,
     * starts a save of it, and then switches to the new file without merging. For example, moving
     * from "a" to "b" saves "a" and then loads "b" into an empty map, unless "b" is already
     * registered, in which case that map is reused as it stands.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                AudioCacheService.registerCacheMap(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }
            // Also reached when there is no current map, so the switch happens without any save.
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Sent for both plain and merge loads; the FILENAME extra tells listeners which file was
     * loaded.
     */
    final void broadcastLoaded(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.LOADED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.renmelin.popularacudedicatii.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.renmelin.popularacudedicatii.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(newIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already created a map; it is replaced only when it is missing
        // or is the shared EMPTY map, and then the status listener is attached to whichever map
        // remains.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;
        // Each receiver is created and registered only when its field is null, so repeated calls
        // register it just once. The saver and loader names are reset together with their
        // receivers.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renmelin.popularacudedicatii.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renmelin.popularacudedicatii.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before persistCache runs, so a save started here completes
        // without this instance hearing the reply. The map's listeners are detached before it is
        // dropped; the same map object can stay in the static registry for a later instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        persistCache();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName;
        String fromUri;
        String action = intent.getAction();
        if (action.equals("com.renmelin.popularacudedicatii.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.renmelin.popularacudedicatii.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
            // With no FILENAME the current file is used. When ONLY_IF_CHANGED is set, the save
            // happens only if something changed since the last confirmed save.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.renmelin.popularacudedicatii.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // This only starts the loader and does not change currentFileName, so the LOADED reply
            // completes anything only when the name is the current file.
            startLoader(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.renmelin.popularacudedicatii.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD")) {
                // Forwards overwrite, autoplay and the autoplay PendingIntent to download, whose
                // return value is not used here.
                download(intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI"), intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.OVERWRITE", false), intent.getBooleanExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (!action.equals("com.renmelin.popularacudedicatii.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                // Deletes the cached file for the given URI; results arrive as DELETED or ERROR
                // broadcasts.
                fromUri = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.FROM_URI");
                deleteCachedFile(fromUri);
                return START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind creates a new ServiceBinder wrapping this instance, so bound clients call the
     * public methods on this service directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
