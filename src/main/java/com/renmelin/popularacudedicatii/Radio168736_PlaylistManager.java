/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist these actions share lives in a
 * static field: a fresh load or a successful expand replaces it, while expand and save read it.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static helpers can ask about progress from any context without a service instance. A cancel
 * request is handled in onStartCommand on the main thread, which flags the loader or expander the
 * worker is using while that work is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio168736_PlaylistManager extends IntentService {
    // Shared preferences holding the last status
    private static final String IDENTIFIER = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager";
    /**
     * Returned by getActionPrefix; every action and broadcast string below begins with it.
     */
    private static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.";
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String DATA_STATUS = "STATUS";

    // Actions this service can perform
    private static final String ACTION_LOAD = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand; onHandleIntent only returns when it reaches this action.
     */
    private static final String ACTION_CANCEL = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.action.CANCEL";

    // Broadcast actions sent by this service
    private static final String BROADCAST_PLAYLISTMGR_ERROR = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLISTMGR_PLAYLIST_LOADED = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the status loadPlaylist left, so receivers can tell a stale file from a missing or
     * unreadable one.
     */
    private static final String BROADCAST_PLAYLISTMGR_PLAYLIST_NOT_LOADED = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLISTMGR_PLAYLIST_EXPANDED = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLISTMGR_PLAYLIST_SAVED = "com.renmelin.popularacudedicatii.Radio168736.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Id for value in intent extra parameter
    private static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * createLoadIntent stores 0, which turns the age check off; an intent without this extra gets
     * a one-day limit in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance and can be reached through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load or for a save; onDestroy checks the status so that it does not
     * cancel a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so for the rest of this instance's life any later LOAD or EXPAND
     * reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio168736_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio168736_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to perform ACTION_LOAD on the given file,
     * without any maximum age for the loaded playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component with no data URI, so only this service receives the request.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio168736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename        file to load the playlist from
     * @param maxAgeMillisecs if positive, a loaded playlist older than maxAgeMillisecs is considered stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null for a stale, missing, failed or cancelled read; the caller tells these apart
        // by the status and the cancel flags.
        Playlist result = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel this read while it
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read starts, so the age is measured against the moment of the
                // request and not the end of the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null; a cancelled read leaves the status for
                // the caller to report, a failed one is recorded as ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long age = now - loader.timestamp;
                // Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms before
                // now, the age is over the limit and the status becomes STALE; a timestamp later
                // than now gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    // Only this path sets FRESH and passes the playlist to AudioService, which
                    // happens before onHandleIntent broadcasts it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, not the live field, so it works whether or not the service is
     * running; with nothing stored it returns UNKNOWN, and a stored string that is not a constant
     * name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(IDENTIFIER, Context.MODE_PRIVATE);
        if (preferences != null) {
            String statusValue = preferences.contains(DATA_STATUS) ? preferences.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            result = PlaylistStatus.valueOf(statusValue);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components install the playlist that SAVE writes and EXPAND rebuilds.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast, and an IOException from the write ends the same way.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist to write; because the
            // status is already SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLISTMGR_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the write; commit writes synchronously, so readStatus sees
        // the new value once this returns.
        this.status = status;

        final String contextIdentifier = IDENTIFIER;
        SharedPreferences preferences = getSharedPreferences(contextIdentifier, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(DATA_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever was set last, so callers must call setStatus before this; the
     * filename and the playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLISTMGR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These three checks all use the persisted status, so they can be called with any context and
     * need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        // Expanding also counts as loading
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        // Expanding also counts as saving
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up any loading or expanding currently in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // A load is cancelled by setting its state directly; because of the SAVING check
            // above, a write already in progress runs to the end.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancels an expansion still pending or running before the worker thread shuts down.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, and the
        // action string picks the branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails before any loader is created, and the
                // broadcast reports ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist resultPlaylist = loadPlaylist(filename, maxAge);

                // Cancellation wins over the result: the reply is a CANCELLED_LOADING error even
                // if loadPlaylist already returned a playlist and told AudioService about it.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (resultPlaylist != null) {
                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLISTMGR_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The only place a load replaces the shared playlist, and it does so
                        // before receivers of the broadcast act.
                        sharedPlaylist = resultPlaylist;   // Always use the most up-to-date one
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLISTMGR_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set inside loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                // Reads the static field once, so a concurrent setSharedPlaylist cannot change the
                // source in the middle of the expansion.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four ids must name string-array resources; they are read in this order
                    // as files, titles, descriptions and track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename that is not empty; a null filename
                    // passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel can reach it during addTracks and
                            // build; the metadata is copied over so that only the tracks change.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String playlistItemsFile[] = resources.getStringArray(filesResId);
                                String playlistItemsTitles[] = resources.getStringArray(titlesResId);
                                String playlistItemsDescriptions[] = resources.getStringArray(descriptionsResId);
                                String playlistItemsTrackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                expander.source = currentPlaylist.source;
                                expander.category = currentPlaylist.category;
                                resultPlaylist = expander.addTracks(playlistItemsFile, playlistItemsTitles, playlistItemsDescriptions, playlistItemsTrackTypes).build(); // Do the expanding
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion drops whatever build
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out
                        // and before the shared field is replaced.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            // Announce the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLISTMGR_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers see the expansion first
                        // and then SAVED or an error.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error goes out
                    // without a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            if (ACTION_SAVE.equals(action)) {
                // Set here so the status reads SAVING even when savePlaylist rejects its input
                // straight away.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Always writes the static shared playlist; the intent supplies only the filename.
                savePlaylist(sharedPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // The cancellation itself was done in onStartCommand before this intent was
                // queued.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
        // current loader or expander at once instead of waiting behind it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued;
                // onDestroy then repeats the cancel checks and IntentService shuts down its
                // worker, so the queued requests are dropped.
                stopSelf(); // Stop the requested action immediately
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
