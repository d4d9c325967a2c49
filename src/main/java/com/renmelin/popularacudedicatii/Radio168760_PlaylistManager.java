/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent appends tracks from string-array resources to the shared
 * current playlist and can then save it, and a save intent writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static status helpers. Each outcome is announced with a
 * LocalBroadcastManager broadcast. Cancellation arrives through onStartCommand on the main thread
 * and sets volatile flags that the running work checks afterwards.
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

/**
 * IntentService that loads, expands and saves Playlists
 * and broadcasts the results
 */
public class Radio168760_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, so a receiver filtering on it
     * matches all of them; getActionPrefix exposes it to other classes.
     */
    private final static String ACTION_PREFIX               = "com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.";
    private static final String ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND                       = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers should use
     * these constants rather than retyping the strings.
     */
    static final String EXTRA_FILENAME                      = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID           = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS                        = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID                  = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID                 = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID            = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that keeps the last status under the STATUS key;
     * setStatus writes it and getStatus reads it back as an enum name.
     */
    private static final String PERSISTENCE_FILE = "com.renmelin.popularacudedicatii.Radio168760.PlaylistManager";
    private static final String PERSISTENCE_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance: successful loads and expansions
     * replace it, the save action writes it out, and other components read or set it through the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the loader field is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio168760_PlaylistManager() {
        super("Radio168760_PlaylistManager");
    }

    /**
     * Creates an Intent using ACTION_LOAD
     *
     * @param filename The name of the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age switches off the age check in loadPlaylist, whereas an intent with no
        // such extra gets a one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the Playlist from the given file, unless it is older than maxAgeIfAny (when positive)
     */
    private Playlist loadPlaylist(String filename, long maxAgeIfAny) {
        // A fresh loader per call, kept in the field so a cancel intent or onDestroy can mark it
        // cancelled while load is running.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            long now = 0;
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // load began.
                now = java.lang.System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or reports failure, no status is set here and null
                // is returned, leaving the LOADING status the caller set.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with maxAgeIfAny 86400000 and a timestamp 90000000 ms before
                        // now, age is 90000000, above the limit, so the status becomes STALE and
                        // nothing is returned; a timestamp in the future gives a negative age and
                        // is treated as stale too.
                        long age = now - loader.timestamp;

                        if (maxAgeIfAny > 0
                                && (age < 0 || age > maxAgeIfAny)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }

                        else {
                            playlist = loader.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                            // AudioService learns of the playlist here, before the caller replaces
                            // currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // no need to print the stack trace
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when no service instance exists; with nothing stored it returns UNKNOWN, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PERSISTENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PERSISTENCE_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PERSISTENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails before any I/O with ERROR_SAVING and an
     * error broadcast; otherwise the playlist is wrapped in a loader that does the writing, and
     * success is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING means onDestroy will not mark
            // this save as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }

            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PERSISTENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PERSISTENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, which lets receivers tell a missing file,
     * cancellation or a failed save apart; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so a value written before the process ended stays in
     * place until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (getStatus(context) == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
                || (status == PlaylistStatus.EXPANDING))
            return true;
        else
            return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, but a load
        // object being used for a save is left alone because of the SAVING check.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || !expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts the results
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time on the worker thread, so load, expand and save never
        // overlap within one service instance.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so status pollers see
                // activity at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes zero to skip the
                // age check.
                long maxAgeIfAny = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeIfAny);

                // Cancellation is checked after loading returns, so a cancel that arrives mid-load
                // wins even if a playlist was read, and that playlist is dropped.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))  {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // we're done - load successful, broadcast the news
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success; a stale or failed load
                    // keeps the previous one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    // nothing loaded - broadcast the resulting status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs an existing current playlist; without one it ends with
                // ERROR_EXPANDING and an error broadcast that carries no id.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // All four resource ids default to zero, and each must name a string-array
                    // resource, since getStringArray throws Resources.NotFoundException for an id
                    // it cannot find.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename still passes this test and is then rejected inside
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)  {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel intent can reach the expander while
                            // tracks are being added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);

                            if (expander != null) {
                                final String[] additionalFiles = resources.getStringArray(filesId);
                                final String[] additionalTitles = resources.getStringArray(titlesId);
                                final String[] additionalDescriptions = resources.getStringArray(descriptionsId);
                                final String[] additionalTrackTypes = resources.getStringArray(trackTypesId);

                                // start with the current list
                                expander.fileList = currentPlaylist.fileList;
                                expander.descriptionList = currentPlaylist.descriptionList;
                                expander.titleList = currentPlaylist.titleList;
                                expander.trackTypeList = currentPlaylist.trackTypeList;

                                // and add the extra Items
                                playlist = expander.addTracks(additionalFiles,
                                        additionalTitles,
                                        additionalDescriptions,
                                        additionalTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist, so a cancelled
                    // expansion never replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return; // nothing more to do
                    }

                    else if (playlist != null) {
                        // EXPANDED is recorded before AudioService and receivers hear of the
                        // result, so pollers already see the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // we're done - expansion successful, broadcast the news
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, so the save below or a
                            // later save action writes the added tracks.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfter) {
                            // Saving runs within the same intent, moving the status on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds at this moment, which may come from an
                // earlier load, expansion or setCurrentPlaylist call.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so cancellation takes effect
            // without waiting behind the work it should stop; the cancel intent is still queued
            // and reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also leads to onDestroy, which repeats its own cancellation
                // of the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
