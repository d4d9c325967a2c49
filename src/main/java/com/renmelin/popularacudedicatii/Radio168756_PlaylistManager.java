/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, with the intent action choosing the work. Progress is kept as a PlaylistStatus, both in
 * a field and in private shared preferences, so the static helpers can read it from any context
 * without binding to the service. The last loaded or expanded playlist is held in the static
 * currentPlaylist, and later expand and save requests read it from there rather than from the
 * intent. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A cancel intent is caught in onStartCommand on the main thread, so it can flag running
 * work without waiting behind it in the queue.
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

public class Radio168756_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, while the extra keys below use
     * their own fixed strings that do not start with it.
     */
    private static final String ACTION_PREFIX =
            "com.renmelin.popularacudedicatii.Radio168756.PlaylistManager.";

    /**
     * Public so outside code can build the same action and broadcast names for intent filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * ACTION_PREFIX is a compile-time constant, so it is already set when these static
     * initializers call getActionPrefix and the declaration order does not matter.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_FILE_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent whenever a load ends with no playlist and no cancellation, so it covers stale, missing
     * and unreadable files; the status extra tells these cases apart.
     */
    private static final String BROADCAST_FILE_NOT_FOUND = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_FILE_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts.
     */
    private static final String PROPERTY_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PROPERTY_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    private static final String PROPERTY_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    private static final String PROPERTY_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PROPERTY_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PROPERTY_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PROPERTY_STATUS_TEXT = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    private static final String PROPERTY_MAX_AGE_MILLISECONDS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PROPERTY_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored here under STATUS as the enum constant's name, so it outlives this
     * service instance.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.renmelin.popularacudedicatii.Radio168756.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static, so it stays set after the service is destroyed and lasts as long as the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the stored preference and supplies the status text put into outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this class, so after a cancel every later
     * load or expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously and blocks the worker thread until the value is stored, so
     * getStatus sees the new status before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168756_PlaylistManager.class);
        intent.putExtra(PROPERTY_FILENAME, filename);
        intent.putExtra(PROPERTY_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * These checks read the stored status, so they reflect the last setStatus call, not the status
     * field of a live instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // replaces the playlist cached by this service
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio168756_PlaylistManager() {
        super("Radio168756_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every result and error is sent through
        // it, and only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is what lets a cancel
        // reach a load or expansion already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // interrupt any ongoing loads
                if (loader != null) {
                    // Writing the loader state directly marks the load cancelled; loadPlaylist
                    // then checks isCancelled and skips its processing.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // interrupt any ongoing expansions
                if (expander != null) {
                    expander.cancel();
                }

                // as soon as this thread is done processing current Intents, kill service
                stopSelf();
            }
        }

        // The cancel intent is still queued here like any other, but onHandleIntent does nothing
        // with it.
        int typeToReturn = super.onStartCommand(intent, flags,
                startId);

        return typeToReturn;
    }

    @Override
    public void onDestroy() {
        // A load is cancelled only when not saving, because savePlaylist also stores its save job
        // in loader, and a SAVING status means that job must be left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel any ongoing load
            }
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

                final String filename = intent.getStringExtra(PROPERTY_FILENAME);
                // A missing extra gives 86400000 ms, one day; an explicit 0 turns the age check
                // off.
                final long maxAgeMillis = intent.getLongExtra(PROPERTY_MAX_AGE_MILLISECONDS,
                        86400000); // default to 1 day if intent doesn't specify how old is too old

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, with no load attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The expander field keeps whatever object an earlier expand left in it, so an
                    // expander cancelled during that expand also makes this load report cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // This overwrites any status loadPlaylist set, even FRESH, so the error
                        // broadcast carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast loaded ok
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_FILE_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // remember ref to this playlist, since it will get passed as an arg to
                            // subsequent playlist actions (e.g. expand file, save file, etc)
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(PROPERTY_FILENAME, filename);
                            broadcastIntent.putExtra(PROPERTY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast that the playlist wasn't loaded
                        Intent broadcastIntent = new Intent();
                        // The status extra holds NOT_FOUND, STALE or ERROR_LOADING, or LOADING
                        // when the loader failed, since loadPlaylist sets no status on that path.
                        broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PROPERTY_STATUS_TEXT, status.name());
                        broadcastIntent.putExtra(PROPERTY_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by a successful load or by
                // setCurrentPlaylist; with none, it fails with ERROR_EXPANDING.
                Playlist original = currentPlaylist;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = original.id;
                    Playlist newPlaylist = null;

                    Resources res = getResources();

                    // All four array ids must be present, since a missing one stays 0, which is
                    // not a valid resource id, and getStringArray then throws.
                    int filesResId = intent.getIntExtra(PROPERTY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PROPERTY_TITLES_RES_ID, 0);


                    int descriptionsResId = intent.getIntExtra(PROPERTY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PROPERTY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PROPERTY_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(PROPERTY_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null && res != null) {
                        // The expander starts with the original's id and title, and the lines
                        // below copy its base URL, cover, summary and genre before the tracks from
                        // the four resource arrays are added.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.baseUrl = original.baseUrl;
                            expander.coverUrl = original.coverUrl;
                            expander.summary = original.summary;
                            expander.genre = original.genre;

                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during addTracks or
                    // build reports CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order on success: status EXPANDED, the audio service is told,
                        // currentPlaylist is replaced and the broadcast sent, and then the
                        // optional save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know the playlist was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if(newPlaylist != null) {
                            // broadcast intent that playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PROPERTY_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // the result of an expand queued before it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PROPERTY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; the status left behind
     * tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field, not a local, so a cancel in onStartCommand can reach the loader
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // skip over processing
                } else {
                    // This gives the age of the stored playlist at the start of the load; for
                    // example, a timestamp 90000000 ms before startTime with maxAgeMillis 86400000
                    // exceeds the limit and gives STALE, and a timestamp after startTime makes the
                    // age negative, which is also STALE.
                    long timeElapsed = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (timeElapsed < 0 || timeElapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told only about a fresh playlist, after the status has
                        // become FRESH.
                        playlist = loader.getPlaylist(Radio168756_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // let the audio service know the playlist was loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The parameter hides the static field of the same name, so this saves the playlist passed in,
     * which is not always currentPlaylist.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Putting the save job in loader is what makes onDestroy leave it running while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_FILE_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(PROPERTY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the status field for the status text, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PROPERTY_STATUS_TEXT, status.name());
        if (filename != null) broadcastIntent.putExtra(PROPERTY_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(PROPERTY_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}
