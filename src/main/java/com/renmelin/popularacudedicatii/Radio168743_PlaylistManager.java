/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager broadcasts. Progress is kept
 * both in the volatile status field and in private SharedPreferences, so the static readStatus,
 * isLoading, isExpanding and isSavingOrExpanding helpers can query it from other components. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND sets it, and EXPAND and
 * SAVE work from it, so an EXPAND or SAVE needs a playlist loaded or set first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker checks.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Radio168743_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    public static String getPrefix() {
        return "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.";
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences, and broadcasts read
     * this copy for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168743_PlaylistManager() {
        super("Radio168743_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled, reported failure, the
     * file is too old, missing, or unreadable; each null path except cancel and failure records a
     * distinct status.
     */
    private Playlist loadPlaylist (String playlistFilename, long intendedMaxAgeMilliseccs) {
        Playlist result = null;
        long workerTimestamp;
        long workerAgeMilliseccs;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;
        try {
            workerTimestamp = java.lang.System.currentTimeMillis();
            loader.load(this,playlistFilename);
            if (loader.isCancelled())
                return result;
            if (loader.hasFailed())
                return result;
            workerAgeMilliseccs = workerTimestamp - loader.timestamp;
            // A max age of 0 or less disables the age check; a negative age means a file timestamp
            // later than now and counts as stale. Example: timestamp 1000, now 5000 gives age
            // 4000, which with a max of 3000 returns STALE.
            if (intendedMaxAgeMilliseccs > 0 && (workerAgeMilliseccs < 0 || workerAgeMilliseccs > intendedMaxAgeMilliseccs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
        }
        catch (java.io.FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status, defaulting to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        android.content.SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not
            // an enum constant name.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The max age is set to 0, so loads started from this intent skip the staleness check instead
     * of using the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio168743_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME,playlistFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if expanding a playlist now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding a playlist now.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers see both phases as one busy period.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if saving or expanding a playlist now.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null or empty arguments end in ERROR_SAVING plus an error broadcast; otherwise the playlist
     * is written and PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playList, String playlistFilename) {
        if (playList == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the shared loader field, so a CANCEL arriving now marks this saving
        // loader, while onDestroy skips it when status is SAVING.
        loader = new Playlist.PlaylistLoader(playList);
        if (loader == null)
            return;
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent createIntent = new Intent();
            createIntent.setAction(ACTION_PLAYLIST_SAVED);
            createIntent.addCategory(Intent.CATEGORY_DEFAULT);
            createIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(createIntent);
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String key = "STATUS";
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(
                "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failure kind from the STATUS extra, so setStatus must run before this
     * call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent createIntent = new Intent();
        createIntent.setAction(ACTION_BROADCAST_ERROR);
        createIntent.addCategory(Intent.CATEGORY_DEFAULT);
        createIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            createIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            createIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(createIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is only saving is left running; pending or running loads and expansions
        // are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static final String ACTION_CANCEL = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.SAVE";
    static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_BROADCAST_ERROR = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_EXPANDED = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_SAVED";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default max age is 86400000 ms, that is 24 hours.
            long intendedMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, intendedMaxAgeMillisecs);
            // Checked after loading so that a CANCEL received meanwhile wins over any result, even
            // a loaded playlist.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // The STATUS extra carries the last status set during loading, such as STALE or
            // NOT_FOUND, so receivers can tell why nothing loaded.
            if (playlist == null) {
                Intent createIntent = new Intent();
                createIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                createIntent.addCategory(Intent.CATEGORY_DEFAULT);
                createIntent.putExtra(EXTRA_STATUS, status.name());
                createIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(createIntent);
                return;
            }
            if (playlist != null) {
                Intent createIntent = new Intent();
                createIntent.setAction(ACTION_PLAYLIST_LOADED);
                createIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                createIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                createIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(createIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds on whatever LOAD or setCurrentPlaylist left here; with nothing stored
            // it fails at once.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = originalPlaylist.id;
            // All four resource ids must be supplied; with the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the follow-up save; a missing (null) filename does not,
            // and then savePlaylist reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.category = originalPlaylist.category;
                        expander.language = originalPlaylist.language;
                        // The new playlist keeps the original id, title, description, author,
                        // category and language, and takes its tracks from the four parallel
                        // resource arrays.
                        Playlist.PlaylistExpander playlistExpander = expander.addTracks(filenames, titles, descriptions, trackTypes);
                        expandedPlaylist = playlistExpander.build();
                    }
                }
            }
            // Cancellation during addTracks or build takes precedence over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener is given the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent createIntent = new Intent();
                    createIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    createIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    createIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(createIntent);
                }
                // The save runs only after the EXPANDED broadcast, so receivers first see the
                // expansion and then a PLAYLIST_SAVED or error broadcast.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or ERROR_SAVING when currentPlaylist or the filename
            // is missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which also cancels any pending or running work.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, which onHandleIntent later ignores.
        return super.onStartCommand(intent,flags,startId);
    }
}
