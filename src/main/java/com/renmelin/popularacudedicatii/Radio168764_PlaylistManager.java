/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build request intents, such as the one
 * from createLoadIntent, and then read the result through the static loadedPlaylist, which
 * successful load and expand broadcasts replace. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so getStatus and the isExpanding-style
 * helpers can answer from any component without a service instance. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander, and the worker
 * checks those flags before broadcasting.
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

public class Radio168764_PlaylistManager extends IntentService
{
    /**
     * Action constants
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name below is built by appending to this prefix, so receivers
        // must register for exactly these prefixed strings.
        return "com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.";
    }
    /**
     * Request actions are private, so only code in this class can name them, while the broadcast
     * names below are public for receivers.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast constants
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent extra constants
    private static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of four string arrays that are read and passed together to addTracks when
     * expanding; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Preference constants
    private static final String PREF_FILENAME = "com.renmelin.popularacudedicatii.Radio168764.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
     * long. It applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile. savePlaylist also replaces loader with one that writes the
     * playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so each later load or expand request
     * handled by the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status set; broadcasts read this field, while other components
     * read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168764_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Radio168764_PlaylistManager");
    }

    /**
     * Returns the stored status of the current playlist.
     * If no status is stored, returns UNKNOWN.
     * @param context application Context
     * @return the status of the current playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when no value has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent that loads a playlist from the given file.
     * @param context the application context
     * @param filename the playlist filename
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio168764_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads; leaving this extra out would apply the one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Lets a caller supply the base playlist that an expand request reads through
        // getLoadedPlaylist.
        loadedPlaylist = playlist;
    }

    /**
     * Returns the current loaded playlist.
     * If there is no currently loaded playlist, returns null.
     * @return the currently loaded playlist, or null if no playlist is currently loaded
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * @return true if the current playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so the answer reflects the last setStatus from any service
        // instance, including one that has already finished.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the current playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the current playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the loader.
        // Don't cancel the save operation.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expander
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is handled here on the main thread because onHandleIntent takes intents one at
        // a time; queued behind a running load or expand, it would only be seen after that work
        // ended.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                // Cancel the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                // Cancel the expander
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then flags any loader or expander still running
            // or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status of the current playlist.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, then commit writes synchronously, so getStatus in another
        // component sees the new value as soon as this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status.
     * @param filename the filename
     * @param playlistId the playlist ID
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells a receiver which stage failed, for example CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent the intent to handle, may be null
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Load a playlist from file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means the one-day default; createLoadIntent always passes 0 to
                // turn the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Only broadcast a result if the operation wasn't cancelled
                    if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled()))
                    {
                        // A null playlist here means loadPlaylist already set NOT_FOUND, STALE or
                        // ERROR_LOADING, and the not-loaded broadcast carries that status in its
                        // extra.
                        if (playlist != null)
                        {
                            // Broadcast the new playlist
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            // Broadcast a failure to the receiver
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The request was cancelled, so this is an error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // CANCELLED_LOADING overwrites whatever loadPlaylist set; a playlist read
                        // before the cancel is not broadcast, though loadPlaylist may already have
                        // handed it to AudioService.
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the static loaded playlist; with none loaded, the request
                // fails with ERROR_EXPANDING and no playlist id.
                Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist != null)
                {
                    String basePlaylistId = basePlaylist.id;

                    // Expand a playlist
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag extra is true and the filename is not
                    // empty; a missing filename still passes this test and then ends in
                    // ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(saveFilename))
                                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started skips expansion and ends
                    // the request here.
                    if (cancelled)
                    {
                        // The operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs; it keeps the base id and version and takes
                            // title, source, description and artwork from the base playlist below.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.version);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.title = basePlaylist.title;
                                expander.source = basePlaylist.source;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrived during addTracks discards the
                    // result instead of broadcasting it.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // The request was cancelled, so this is an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order matters: status becomes EXPANDED, AudioService is told, the
                        // broadcast replaces loadedPlaylist, and only then does the save start, so
                        // the status runs EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the new playlist
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding)
                        {
                            // Save the expanded playlist
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is statically loaded when this request is handled; with
                // none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;

                // Save the currently loaded playlist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filename the filename
     * @param maxAgeMillisecs if greater than 0, the max age of the file in milliseconds
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The start time is taken before loading so the age check below measures from when
                // this request began.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load is marked ERROR_LOADING here; onHandleIntent then
                // replaces it with CANCELLED_LOADING when the loader was cancelled.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // The load operation failed or was cancelled
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Age is the start time minus the loader's timestamp; for example, a start of
                    // 1,000,000,000 and a timestamp of 999,000,000 give 1,000,000 ms, within the
                    // one-day limit of 86,400,000. A negative age fails the check unless
                    // maxAgeMillisecs is 0 or less.
                    long elapsedTimeMillisecs = startTime - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((elapsedTimeMillisecs >= 0) && (elapsedTimeMillisecs <= maxAgeMillisecs)))
                    {
                        // The file is valid
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist as soon as it is read, before
                        // onHandleIntent decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // The file has timed out
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file gets its own status, NOT_FOUND; this catch must come before the
                // IOException catch because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Makes the playlist the static loaded one before broadcasting, so receivers that call
     * getLoadedPlaylist get it; the intent carries only the filename and id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces the static loaded playlist with the expanded one before broadcasting its id, so
     * later expand or save requests start from it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces loader with one wrapping the playlist, so onDestroy leaves it alone while status is
     * SAVING. A null playlist, a null or empty filename, or any IOException ends in ERROR_SAVING
     * with an error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // Set again here because the expand path reaches this method without passing through
            // the SAVE action.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
