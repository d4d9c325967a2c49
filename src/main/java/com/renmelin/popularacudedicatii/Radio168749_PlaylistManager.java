/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress as a
 * PlaylistStatus, kept both in a volatile field and in private SharedPreferences. Because of that,
 * the static helpers such as readStatus and isLoadingOrExpanding can query the status from any
 * ContextWrapper without a running instance. Results go out as LocalBroadcastManager intents
 * carrying the filename, playlist id or status name. Loaded or expanded playlists also go to
 * AudioService and into a static current-playlist slot that expand and save read later. Cancel
 * intents are caught in onStartCommand, which runs on the main thread, so they can flag a loader
 * or expander that is still working.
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

public class Radio168749_PlaylistManager extends IntentService {

	/**
	 * This SharedPreferences file holds a single key, STATUS, which setStatus writes and
	 * readStatus reads back by enum name.
	 */
	private static final String PREFS_NAME = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.CANCEL";

	/**
	 * This prefix differs from the action and broadcast prefix, which include the Radio168749
	 * segment, so receivers must use these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_ = "com.renmelin.popularacudedicatii.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

    public static final String BROADCAST_ = "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";

    /**
     * This flag is set only by a cancel intent in onStartCommand and is never reset here. Once it
     * is set, later loads in this instance, and expands that have a current playlist, report
     * cancellation until a new instance is created.
     */
    private volatile boolean mCancelled = false;
    /**
     * This field mirrors the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus mManagerStatus = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or flag them on the
     * main thread while onHandleIntent uses them on the worker thread; mLoader is also reused for
     * saving.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * The playlist is static so it outlives a single service instance: a later expand or save,
     * possibly handled by a new instance, reads what a load, an expand or setCurrentPlaylist left
     * here.
     */
    private static Playlist mCurrentPlaylist;

    public Radio168749_PlaylistManager() {
        super("Radio168749_PlaylistManager");
    }

    /**
     * The maximum age is set to 0, which loadPlaylist treats as no age limit, so any file that
     * reads without failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio168749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * A fresh PlaylistLoader is kept in mLoader so that cancel and onDestroy can reach it. The
     * method returns a playlist only when the load was neither cancelled nor failed and the file
     * passes the age check; every other path returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long max_age) {

        Playlist playlist = null;

        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The start time is taken before load so the age compares the request time with
                // the loader's timestamp rather than with the end of reading.
                long start = System.currentTimeMillis();
                mLoader.load(this, filename);


                // A cancelled load leaves the status at LOADING, and onHandleIntent
                // decides what to broadcast.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {

                    long finish = mLoader.timestamp;
                    // For example, a start of 100000 and a timestamp of 40000 give an age of 60000
                    // ms, which is fresh under the default limit of 86400000 and stale under a
                    // limit of 30000.
                    long age = start - finish;
                    // A negative age counts as stale when a maximum age is given
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        // Only a fresh result is turned into a playlist and passed to
                        // AudioService; a stale file returns null, and onHandleIntent then
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass the playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!mLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This returns the PREFS_NAME text followed by a trailing dot.
     */
    public static String getPreferencesPrefix() {
        return "com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * The playlist is written through a PlaylistLoader that wraps it, and success broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException instead sets ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before mLoader is replaced so that onDestroy, which skips the loader while
        // the status is SAVING, does not flag the write as cancelled.
        setStatus(PlaylistStatus.SAVING);

        mLoader =  new Playlist.PlaylistLoader(playlist);
        if (mLoader != null) {
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast the playlist was saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that each caller sends next.
     */
    private void setStatus(PlaylistStatus status) {
        mManagerStatus = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, so receivers tell failure kinds apart
     * by EXTRA_STATUS. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mManagerStatus.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, before any intent is handled, because every
        // reporting path sends through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // On destroy, a pending or running loader is flagged cancelled only when the status is not
        // SAVING, so an unfinished save runs to its end; an active expander is always cancelled.
        if (mManagerStatus != PlaylistStatus.SAVING && mLoader != null) {
            if (mLoader.isPending() || mLoader.isRunning()) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called with startService(intent) or read from the queue if currently processing an intent
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // IntentService delivers intents here one at a time, so a load, an expand and a save
            // never overlap. An unknown action changes no status and broadcasts nothing.
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set the loading status
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to one day, 24*60*60*1000 =
                // 86400000 ms; intents from createLoadIntent always carry 0 instead.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // bail out if cancelled
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // This check turns a cancellation that arrived during loading, which
                    // loadPlaylist left as LOADING, into CANCELLED_LOADING. An expander cancelled
                    // earlier in this instance also ends the load here.
                    if ((mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        // Broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers stale, not-found and failed reads, and EXTRA_STATUS
                    // tells which one happened.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, mManagerStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast the playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist in response sees the new playlist.
                        mCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a load or a
                // setCurrentPlaylist call must come first; when none is set, the expand fails with
                // ERROR_EXPANDING and the error carries no id.
                Playlist playlist = mCurrentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String playlist_id = playlist.id;

                    // 0 is never a valid resource id, so getStringArray below needs each of the
                    // four array extras to be supplied.
                    int playlist_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlist_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlist_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlist_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        // Expand the playlist
                        if (playlist != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            Resources resources = getResources();
                            if (resources != null) {

                                // The expander is kept in mExpander so that a cancel intent can
                                // reach it. It takes the playlist's id, title, base URL, author,
                                // image and genre, then receives the four resource arrays through
                                // addTracks before build produces the expanded playlist.
                                mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (mExpander != null) {
                                    files = resources.getStringArray(playlist_files_res_id);
                                    titles = resources.getStringArray(playlist_titles_res_id);
                                    descriptions = resources.getStringArray(playlist_descriptions_res_id);
                                    trackTypes = resources.getStringArray(playlist_track_types_res_id);

                                    mExpander.baseUrl = playlist.baseUrl;
                                    mExpander.author = playlist.author;
                                    mExpander.imageUrl = playlist.imageUrl;
                                    mExpander.genre = playlist.genre;

                                    Playlist.PlaylistExpander builderWithExtraInfo = mExpander.addTracks(files, titles, descriptions, trackTypes);
                                    expandedPlaylist = builderWithExtraInfo.build();
                                }

                            }
                        }
                    }

                    // This check runs after build so that a cancel arriving during expansion
                    // discards the result instead of publishing it.
                    if ((mExpander != null && mExpander.isCancelled()) ) {
                        // The expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Set the status
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the playlist was expanded OK
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced so that a later save or expand uses
                            // the expanded version.
                            mCurrentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same handler after the EXPANDED broadcast, so
                        // receivers see EXPANDED before SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }

                }

            } else if (ACTION_SAVE.equals(action)) {

                // This saves whatever playlist is current, whether loaded or expanded; when there
                // is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            // Cancel has to be handled here, before queueing, because the worker thread is busy
            // with the request being cancelled and would only reach this intent afterwards.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Flag the service, the loader and the expander as cancelled
                mCancelled = true;
                if (mLoader != null)
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (mExpander != null)
                    mExpander.cancel();

                // Stop the service
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
