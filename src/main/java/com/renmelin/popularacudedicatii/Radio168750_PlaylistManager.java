/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the incoming intent's action, and reports each outcome through local
 * broadcasts that carry the file name, the playlist id or the status name. Every state change goes
 * through saveStatus, which keeps the status in a volatile field and also commits it to private
 * SharedPreferences under "STATUS", so the static readStatus and isBusy helpers can query it from
 * other components. The last loaded or expanded playlist lives in a static field shared with
 * setLoadedPlaylist and getLoadedPlaylist. Expand and save read that field, so a load or
 * setLoadedPlaylist must come first. Cancel commands are caught in onStartCommand on the main
 * thread, where they flag the current loader or expander while the worker is still busy.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages saving, loading and expanding playlist data.
 */
public class Radio168750_PlaylistManager extends IntentService {

    //constants
    private static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.";

    /**
     * Load a playlist in the background.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Save the loaded playlist to disk
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Expand the loaded playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Cancel loading, saving, expanding
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Parameter for the ACTION_LOAD intent that specifies which file to open.
     */
    private static final String EXTRA_FILE_NAME
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";

    /**
     * Parameter for the ACTION_LOAD intent that specifies the maximum age of the
     * loaded playlist that will still be considered valid. Set to 0 to ignore file age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter for the ACTION_EXPAND intent that tells
     * the expander to save the playlist after expanding, when true.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Parameters for the ACTION_EXPAND intent for the Array resources
     * that feed data to the expander.
     */
    private static final String EXTRA_FILES_RES_ID
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Like EXTRA_FILES_RES_ID, each of these extras holds a string-array resource id that
     * onHandleIntent reads with a default of 0 and passes to Resources.getStringArray.
     */
    private static final String EXTRA_TITLES_RES_ID
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Broadcast action for when loading a playlist succeeds.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
                            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for when loading a playlist fails.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
                            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for when saving a playlist succeeds.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
                            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for when loading, saving or expanding a playlist fails or is cancelled.
     */
    public static final String BROADCAST_ERROR
                            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast action for when expanding a playlist succeeds.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
                            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Parameter for the broadcast intents that contains the current status.
     */
    public static final String EXTRA_STATUS
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";

    /**
     * Parameter for the broadcast intents that contains the ID of the
     * loaded or expanded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID
                            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Keeps reference to the broadcast manager for sending local intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps the loaded playlist in memory.
     */
    private static Playlist loadedPlaylist = null;

    /**
     *  The loader of the current load or save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     *  The expander of the current expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The status of the playlist loading, expanding etc.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag set when a cancel command arrives.
     */
    private volatile boolean cancelled;

    /**
     * Command to the service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String file) {
        // The action picks the branch in onHandleIntent, and the class component routes the intent
        // to this service.
        Intent load
                = new Intent (ACTION_LOAD, null, context, Radio168750_PlaylistManager.class);
        // The max age of 0 added next disables the age check, because loadPlaylist compares ages
        // only when the limit is above 0. Without that extra, onHandleIntent would fall back to
        // one day.
        load.putExtra(EXTRA_FILE_NAME, file);
        // send even stales
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the parsed playlist, or null when the loader was cancelled or failed, the file is
     * stale, missing or unreadable. On a cancelled or failed loader no status is written here, so
     * the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field, not a local, so that onStartCommand and onDestroy can mark this
        // loader cancelled from the main thread.
        loader = new Playlist.PlaylistLoader();

        if(null != loader) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // began rather than after the read.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                if(loader.isCancelled() || loader.hasFailed()) {
                    // nothing to parse
                } else {

                    // Example: a timestamp 25 hours before now gives 90,000,000 ms, which exceeds
                    // the default limit of 86,400,000 ms, so the file is marked STALE and not
                    // parsed.
                    long ageMillisecs = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // when a limit is set.
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // do not parse if too old
                        saveStatus(PlaylistStatus.STALE);

                    } else {
                        // parse the playlist
                        playlist = loader.getPlaylist(this);

                        saveStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file that saveStatus writes. A missing key gives UNKNOWN, and
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs
                = context.getSharedPreferences("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager",
                MODE_PRIVATE);
        if(null != sharedPrefs
                && sharedPrefs.contains("STATUS")) {

            String statusStr
                    = sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the ACTION_EXPAND and ACTION_SAVE branches read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio168750_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING.
     * Otherwise the status goes SAVING, then SAVED with a BROADCAST_PLAYLIST_SAVED carrying the
     * file name, or ERROR_SAVING with an error broadcast if save throws.
     */
    private void savePlaylist(Playlist playlist, String file) {

        if(null != playlist && null != file && !"".equals(file)) {

            boolean success = false;

            saveStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets onDestroy see that a save is running. onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if(null != loader) {
                try {
                    loader.save(this, file);

                    saveStatus(PlaylistStatus.SAVED);

                    // Set only after save returns, so an IOException leaves it false and falls
                    // through to the error report below.
                    success = true;

                    Intent l = new Intent();
                    l.setAction(BROADCAST_PLAYLIST_SAVED);
                    l.addCategory(Intent.CATEGORY_DEFAULT);
                    l.putExtra(EXTRA_FILE_NAME, file);
                    broadcastManager.sendBroadcast(l);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(!success) {
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
        } else {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs
                = getSharedPreferences("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager",
                MODE_PRIVATE);
        if(null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller stores the failing status with saveStatus
     * before calling this. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent l = new Intent();

        l.setAction(BROADCAST_ERROR);
        l.addCategory(Intent.CATEGORY_DEFAULT);
        l.putExtra(EXTRA_STATUS, status.name());
        if(null != file) {
            l.putExtra(EXTRA_FILE_NAME, file);
        }
        if(null != playlistId) {
            l.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(l);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only while an expand job is between its EXPANDING and final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as busy loading, because an expand replaces the loaded playlist.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as busy saving, because an expand can end with a save when saveAfter
     * is true.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                                    status == PlaylistStatus.EXPANDING);
    }

    //constructor
    public Radio168750_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio168750_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any onHandleIntent runs, and every broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is not marked cancelled, so the write is not flagged midway.
        // The expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING){
            if(null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // The IntentService calls this method from the default worker thread with
    // the intent that started the service. When this method returns, IntentService
    // stops the service, as appropriate.
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                final Intent l = new Intent();
                String filename;

                // always in async thread
                saveStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // A missing max age extra falls back to one day, while createLoadIntent passes 0
                // to disable the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if(null == filename || "".equals(filename)) {

                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Cancellation is checked after the load returns and overrides a parsed
                    // playlist, so no LOADED broadcast follows a cancel even if parsing finished.
                    Playlist playlist
                            = loadPlaylist(filename, maxAgeMillisecs);
                    // don't take any action if cancelled
                    if(cancelled ||
                            ((loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))) {

                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if(playlist != null) {

                        if(playlist != null) {
                            l.setAction(BROADCAST_PLAYLIST_LOADED);
                            l.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept in the static field so later expand and save commands work on
                            // this playlist.
                            Radio168750_PlaylistManager.loadedPlaylist = playlist;
                            l.putExtra(EXTRA_FILE_NAME, filename);
                            l.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(l);
                        }
                    } else {
                        // The status sent here is what loadPlaylist stored: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                        l.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        l.addCategory(Intent.CATEGORY_DEFAULT);
                        l.putExtra(EXTRA_STATUS, status.name());
                        l.putExtra(EXTRA_FILE_NAME, filename);
                        broadcastManager.sendBroadcast(l);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING makes isBusyLoading and isBusySaving both report true until the job
                // ends.
                saveStatus(PlaylistStatus.EXPANDING);

                // Copied once into a local so a concurrent setLoadedPlaylist cannot swap the
                // source during expansion.
                Playlist oldPlaylist = loadedPlaylist;

                if(null != oldPlaylist) {
                    Playlist playlist = null;

                    // Missing resource-id extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name still makes this true when the flag is set, because
                    // "".equals(null) is false. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                        return;
                    } else if (null != oldPlaylist) {

                        Resources res = getResources();

                        if (null != res) {
                            // The new playlist keeps the old playlist's id and title, and the URL
                            // fields and default track type are copied over before tracks are
                            // added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.baseUrl = oldPlaylist.baseUrl;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.streamUrl = oldPlaylist.streamUrl;
                                expander.defaultTrackType = oldPlaylist.defaultTrackType;
                                // expand it
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building still wins, and the built playlist is discarded.
                    if (null != expander && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);

                    } else if (null != playlist) {

                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        saveStatus(PlaylistStatus.EXPANDED);
                        // The audio service is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent l = new Intent();
                            l.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            l.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            Radio168750_PlaylistManager.loadedPlaylist = playlist;
                            l.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(l);
                        }

                        // The status then moves from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            // overwrites saved status with SAVING, etc
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    // Nothing was loaded to expand, so the error carries neither file nor id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // cancel on main thread
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again for valid arguments. If loadedPlaylist is null,
                // it ends in ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    // Runs on the main thread, so a cancel command takes effect while
    // the worker thread is still busy.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before the intent is queued, so a cancel reaches the running job instead of waiting
        // behind it. The ACTION_CANCEL branch in onHandleIntent has nothing left to do.
        if(null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // cancel
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, including cancel commands, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
