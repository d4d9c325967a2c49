/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * step as a PlaylistStatus, kept both in a field and in SharedPreferences, and as local
 * broadcasts. onStartCommand runs on the main thread and handles ACTION_CANCEL at once, while
 * queued LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent. The latest loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE depend on an earlier LOAD or
 * EXPAND having set it. Receivers learn of results through broadcasts carrying only the filename,
 * id or status, and read the playlist itself through getCurrentPlaylist.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168737_PlaylistManager extends IntentService {
    /**
     * Command actions use the "action." segment and broadcast actions the "broadcast." segment
     * under the same prefix, which getActionPrefix exposes.
     */
    public static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * These keys serve both incoming command extras and outgoing broadcast extras; EXTRA_STATUS
     * carries a PlaylistStatus constant name.
     */
    public static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * writeStatus stores the status name under STATUS_KEY in this preferences file, and readStatus
     * reads it back from any context.
     */
    static final String PREFS_NAME = "com.renmelin.popularacudedicatii.Radio168737.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;                          // set when ACTION_CANCEL arrives
    /**
     * loader and expander are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to writeStatus; broadcasts report this field rather than
     * rereading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND set it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio168737_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio168737_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it parses the stored
     * name with valueOf, which throws IllegalArgumentException for a string that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_KEY)) {
            String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These predicates read the persisted status, so they reflect the last status written, even by
     * an earlier service instance; EXPANDING counts as busy for both the saving and the loading
     * checks.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.SAVING) || (checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus checkStatus = readStatus(contextWrapper);
        return (checkStatus == PlaylistStatus.LOADING) || (checkStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled only when the status is not SAVING, so a save in progress can
     * finish; a live expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Unless saving, request cancellation of a pending or running loader
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Always cancel a pending or running expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancelled flag stays set for the rest of this instance's life. super
     * still queues ACTION_CANCEL, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Request cancellation of loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Try to interrupt any pending tasks in the Expander
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86400000 ms, which is 24 hours; a value
                // of zero or less disables the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Don't broadcast if cancelling
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist leaves the status that loadPlaylist wrote, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader was
                        // cancelled or failed without an exception. The NOT_LOADED broadcast
                        // carries that status so a receiver can tell a stale file from a missing
                        // one.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Send the playlist to the receiver
                                Radio168737_PlaylistManager.setCurrentPlaylist(playlist);
                                // The static playlist is set before sendBroadcast, so a receiver
                                // calling getCurrentPlaylist finds it; the intent itself carries
                                // only the filename and id.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Send the status to the receiver
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Any cancellation, whether through the flag, the loader or the expander,
                        // suppresses the result and reports CANCELLED_LOADING instead.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // The playlist comes from a previous LOAD or EXPAND; when it is null the branch at
                // the end reports ERROR_EXPANDING without an id.
                Playlist playlist = Radio168737_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename passes this test, because only the empty string is
                    // rejected; savePlaylist later rejects null and reports ERROR_SAVING.
                    boolean isValidFilename = !"".equals(filename);
                    boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && isValidFilename);

                    Playlist expandedPlaylist = null;

                    // Check for cancellation
                    if (cancelled) {
                        // A cancel received before expansion starts reports CANCELLED_EXPANDING
                        // and returns without building anything.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so
                            // onStartCommand and onDestroy can cancel it while it builds.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist-level settings are copied so the expanded playlist
                                // keeps the source playlist's streaming mode, file ending and
                                // URLs.
                                expander.streamingMode = playlist.streamingMode;
                                expander.fileEnding = playlist.fileEnding;
                                expander.playlistUrl = playlist.playlistUrl;
                                expander.playlistImageUrl = playlist.playlistImageUrl;

                                expandedPlaylist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();
                            }
                        }
                    }


                    // Check for cancellation
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancellation is checked after building, so a cancel that arrives during
                        // expansion discards a playlist even if build returned one.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is written before AudioService is notified and the broadcast
                        // goes out.
                        writeStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist built above.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Send the playlist to the receiver
                            Radio168737_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // savePlaylist then moves the status on to SAVING and either SAVED or
                            // ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null, so no expanded playlist was
                        // built.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING and an error broadcast.
                writeStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio168737_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * timeNow is taken before load, so the time spent loading does not count toward the age.
     * Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before timeNow, the age
     * exceeds the limit, so the status becomes STALE and null is returned. A negative age, meaning
     * a timestamp after timeNow, is also STALE unless maxAgeMillis is 0 or less. When the load is
     * cancelled or fails without an exception, null is returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader is published in the field so onStartCommand and onDestroy can cancel it
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * On success it writes SAVED, broadcasts the filename and returns. A null playlist, a null or
     * empty filename, or an IOException from save falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; with the status set to SAVING,
            // onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                if (false) {
                    throw ((IOException) null);
                }

                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Send the filename to the receiver
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcasts from this thread report the new value. commit
     * writes synchronously, so readStatus in other components sees the value once this returns.
     */
    private void writeStatus(PlaylistStatus myStatus) {
        status = myStatus;

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, myStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller writes its status before calling. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the status to the receiver
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit intent for this service with action LOAD and no data URI, ready to pass
     * to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Radio168737_PlaylistManager.ACTION_LOAD, null,
                context, Radio168737_PlaylistManager.class);

        intent.putExtra(Radio168737_PlaylistManager.EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check
        intent.putExtra(Radio168737_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist myCurrentPlaylist) {
        currentPlaylist = myCurrentPlaylist;
    }

}
