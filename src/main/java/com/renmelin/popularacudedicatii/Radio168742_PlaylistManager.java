/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader, rejects it if it is too
 * old, and keeps the result in the static currentPlaylist. EXPAND builds a fuller playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist with it, and can
 * chain straight into a save. Every stage records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static helpers can read progress from other components. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag the loader and expander while
 * onHandleIntent is still busy with earlier work.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168742_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The playlist is static, so it outlives a single service instance, and LOAD, EXPAND and SAVE
     * all pass the playlist to each other through it.
     */
    private static Playlist currentPlaylist;

    public static final String BROADCAST_PLAYLIST_LOADED = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_LOAD = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.CANCEL";

    /**
     * Returns the shared prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.";
    }


    public static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Radio168742_PlaylistManager()
    {
        super("Radio168742_PlaylistManager");
    }

    static final String PREFS_FILE = "com.renmelin.popularacudedicatii.Radio168742.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so they return the last value
     * setStatus wrote even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in load, because load only tests age when
     * maxAgeMillis > 0; an intent without this extra gets the 86400000 ms (24 hour) default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168742_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through LocalBroadcastManager, so only receivers in this process get
        // them.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not interrupted, because save reuses the loader field; any other
        // pending or running load is marked CANCELLED directly, and an active expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Intent broadcastIntent;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the caller did not set
                // the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING; an empty name is still put into
                // the error broadcast, while a null name is left out.
                if (filename != null && !"".equals(filename))
                {
                    playlist = load(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If loading or expanding was cancelled, notify listeners.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // CANCELLED_LOADING overrides whatever status load set, even FRESH; the
                    // cancelled flag is never cleared, so any later LOAD handled by this same
                    // instance also ends here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                // Otherwise broadcast whether loading was successful or not.
                else
                {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load leaves the
                            // previous playlist available to EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason load set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist; without a current
                // playlist it ends in ERROR_EXPANDING with neither filename nor id.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {

                    final String playlistId = playlistTemplate.id;

                    // Callers must supply all four ids, since 0 is never a valid resource id and
                    // getStringArray(0) throws Resources.NotFoundException, which nothing here
                    // catches.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns the save off; a null filename with the flag set
                    // still leads to save, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;

                    } else if (playlistTemplate != null) {

                        Resources r = getResources();
                        if (r != null) {

                            // Each request gets a new expander kept in a field, so onStartCommand
                            // can cancel it from the main thread while addTracks or build is
                            // running.
                            expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                            if (expander != null) {

                                // Fetch resources.
                                String[] files = r.getStringArray(filesArrayResId);
                                String[] titles = r.getStringArray(titlesArrayResId);
                                String[] descriptions = r.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = r.getStringArray(trackTypesArrayResId);

                                // The template supplies only the metadata; the tracks come
                                // entirely from the four resource arrays.
                                expander.description = playlistTemplate.description;
                                expander.category = playlistTemplate.category;
                                expander.author = playlistTemplate.author;
                                expander.artwork = playlistTemplate.artwork;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                    // If expansion was cancelled, notify listeners.
                    if (expander != null && expander.isCancelled()) {

                        // A cancellation takes precedence over a built result, so a playlist
                        // finished just as it was cancelled is thrown away.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // EXPANDED is set before AudioService and the receivers are told; if a
                        // save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template, so a later SAVE writes
                            // the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            save(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename makes save report ERROR_SAVING.
                save(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle ACTION_CANCEL here so that loading or expanding is cancelled immediately.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // is seen at once by work already in onHandleIntent; the CANCEL intent itself is
                // still queued by super and does nothing there.
                cancelled = true;
                if (loader != null) {
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending loader or expander a
                // second time.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist load(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so age is measured from the start of the request;
            // for example, with maxAge 86400000 and a file stamped 25 hours earlier, age is
            // 90000000, so the playlist is STALE.
            long nowTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {

                boolean isStale = false;
                long age = nowTime - loader.timestamp;
                // A negative age, meaning a timestamp in the future, also counts as stale; a stale
                // playlist is never returned, even though it was read.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    isStale = true;
                }
                if (isStale) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is notified here on the worker thread, before onHandleIntent sends
                // the LOADED broadcast.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned; the cancel check in onHandleIntent then reports it.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; putting
            // it second would make NOT_FOUND unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void save(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path at the end.
        boolean error = playlist == null || filename == null || "".equals(filename);
        if (!error) {
            Intent broadcastIntent;
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist; this is why onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // The return skips the error path below, which is reached by an IOException or a
                // rejected input.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds broadcasts in this instance, and the preference feeds the static
        // getters.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status can be read through getStatus as
                // soon as this returns, at the cost of blocking the worker thread.
                editor.commit();
            }
        }
    }

    // Send the error broadcast with the current status.
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling this, so EXTRA_STATUS carries the
        // specific reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Load and save errors pass a filename and expand errors pass a playlist id; null values
        // are left out, so receivers must allow either extra to be missing.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
