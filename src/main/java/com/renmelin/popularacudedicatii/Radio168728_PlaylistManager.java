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
 * Requests run one at a time on the IntentService worker thread, while cancellation arrives
 * through onStartCommand on the main thread, so the fields it touches are volatile.
 */
public class Radio168728_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes the names
     * listeners must register for.
     */
    private static String sActionPrefix = "com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.";

    /**
     * Action to load a playlist from a file.
     */
    private static final String ACTION_LOAD =
            sActionPrefix + "action.LOAD";

    /**
     * Action to expand the current playlist with the tracks listed in
     * string-array resources.
     */
    private static final String ACTION_EXPAND =
            sActionPrefix + "action.EXPAND";

    /**
     * Broadcast message issued when a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            sActionPrefix + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast message issued when a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast message issued when the current playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            sActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast message issued when loading, expanding or saving a playlist
     * failed or was cancelled.
     */
    private static final String BROADCAST_ERROR =
            sActionPrefix + "broadcast.ERROR";

    /**
     * Broadcast message issued when a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            sActionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Bundle key for the playlist file name.
     */
    static final String EXTRA_FILENAME =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";

    /**
     * Bundle key for the maximum age, in milliseconds, of a playlist file
     * being loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Bundle key for the {@link PlaylistStatus} of an IO or expansion
     * operation. Used in broadcasts.
     */
    static final String EXTRA_STATUS =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";

    /**
     * Bundle key for the playlist ID. Used in broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Bundle key for the resource ID of a list of filenames.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Bundle key for the resource ID of a list of track titles.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Bundle key for the resource ID of a list of track descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Bundle key for the resource ID of a list of 'track types' corresponding to
     * the list of filenames specified by {@link #EXTRA_FILES_RES_ID}.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Bundle key for whether the playlist is saved after it has been expanded.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Cancels the currently running load or expand operation.
     */
    private static final String ACTION_CANCEL = sActionPrefix + "action.CANCEL";
    /**
     * Saves the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = sActionPrefix + "action.SAVE";

    /** The currently managed playlist. */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the status written to shared preferences by setStatus; broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader fileLoader = null;

    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set from the main thread by a cancel request and never reset, so it stays set until the
     * service instance is destroyed.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;

    public Radio168728_PlaylistManager() {
        super("Radio168728_PlaylistManager");
    }

    /**
     * Package-private factory method for creating an intent
     * that loads a playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio168728_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept a file of any age, unlike the one-day default that
        // applies when the extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename  The name of the file from where to load the data.
     * @param expiry    The maximum age of the file in milliseconds; zero or
     *                  less accepts a file of any age.
     */
    private Playlist loadPlaylist(final String filename, long expiry) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Time is taken before the load, so the age measures the file against when loading
                // began. Example: a timestamp of 1000 with 5000 here gives an age of 4000.
                long currentSystemTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = currentSystemTime - fileLoader.timestamp;
                    // A negative age means the file's timestamp is later than the clock; that is
                    // treated as stale unless expiry is zero or less.
                    if (expiry <= 0 || (age >= 0 && age <= expiry)) {
                        result = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file yields a null result, which the caller reports as
                        // PLAYLIST_NOT_LOADED carrying this status.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled load without an exception sets no status here, so the status
            // stays LOADING from the caller.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Gets the current state of the manager.
     *
     * @param context The context from which to load the shared prefs.
     * @return The current {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.renmelin.popularacudedicatii.Radio168728.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored status, or no preferences, the state is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            String tmpStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not a PlaylistStatus name.
            result = PlaylistStatus.valueOf(tmpStr);
        }
        return result;
    }

    /**
     * The prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return sActionPrefix;
    }

    /**
     * Sets the currently managed playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param toSave   The {@link Playlist} to serialise to file.
     * @param filename The name of the file to write to.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        boolean broadcastError = false;
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(toSave);
            if (fileLoader == null) return;
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify listeners of the playlist being saved
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(messageIntent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError = true;
            }
        } else {
            broadcastError = true;
        }
        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the current manager status in the shared preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.renmelin.popularacudedicatii.Radio168728.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so other components calling getStatus see the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners learn the cause only from the status, so setStatus must run before this call.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(messageIntent);
    }

    /**
     * The currently managed playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * For the given context, it can be determined whether the
     * {@link Radio168728_PlaylistManager} service is currently expanding a playlist.
     *
     * @param context The context from which to load the shared prefs.
     * @return <code>true</code> if the service is busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * For the given context, it can be determined whether the
     * {@link Radio168728_PlaylistManager} service is currently loading or expanding a playlist.
     *
     * @param context The context from which to load the shared prefs.
     * @return <code>true</code> if the service is busy loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * For the given context, it can be determined whether the
     * {@link Radio168728_PlaylistManager} service is currently saving or expanding a playlist.
     *
     * @param context The context from which to load the shared prefs.
     * @return <code>true</code> if the service is busy saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a partly written file is avoided on
        // destroy.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMs);
                    // Any cancellation, whether from the flag, the loader or the expander, turns
                    // the outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // Notify listeners if a playlist was loaded
                        if (result != null) {
                            if (result != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes current only when it is not
                                // cancelled and is not null.
                                currentPlaylist = result;
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(messageIntent);
                            }
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the current playlist; a null one ends as
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist result = null;
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Zero is not a valid resource ID, so getStringArray throws if any of the four
                    // extras is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // NOTE: saveAfterExpanding is false by default
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.language = sourcePlaylist.language;
                                expander.genre = sourcePlaylist.genre;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is an instance field, so one left over from an earlier request
                    // can still report cancellation here when this request built none.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded result is passed to AudioService.
                        AudioService.onPlaylistExpanded(result);
                        // Notify listeners
                        if (result != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens only after the expanded playlist has become current
                            // and EXPANDED has been broadcast.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist toSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING itself as well; the status is written before any
                // checks, so invalid input ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Empty as the onStartCommand callback will handle
                // cancellation
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so the running loader or
        // expander is stopped at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Cancel requests still go on to super, which queues them for onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
