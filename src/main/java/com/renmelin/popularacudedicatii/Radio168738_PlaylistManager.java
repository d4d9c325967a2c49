/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist shared by every instance. Each step writes its
 * status both to a volatile field and to shared preferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isBusy helpers. Outcomes are reported as
 * local broadcasts that carry the filename, the playlist id or the status name. CANCEL intents are
 * caught in onStartCommand on the main thread, where they raise flags that the worker checks
 * between steps.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 * Communicates the result of its activities by broadcasting local intents and keeps its
 * current status in shared preferences, so other components can query it with
 * {@link #readStatus(ContextWrapper)}.
 */
public class Radio168738_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * once true, it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance and an EXPAND or SAVE request can act
     * on whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker thread may still be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio168738_PlaylistManager() {
        super("Radio168738_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0; without that extra, onHandleIntent would fall back
     * to a 24-hour limit and could report STALE.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent loadIntent =
            new Intent("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.LOAD",
                null, c, Radio168738_PlaylistManager.class);

        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L); // 0 disables the age check

        return loadIntent;
    }

    /**
     * Returns the loaded playlist only when the load finished without cancel or failure and the
     * age check passed; on every other path it returns null, and for STALE, NOT_FOUND and
     * ERROR_LOADING it records that status first.
     */
    private Playlist loadPlaylist(String filename, long staleAfterMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;

        if (currentLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the load starts, so the age is measured from the start
                // of the load rather than from its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default limit of 86400000 ms: a timestamp 25 hours old
                    // gives an age of 90000000, which is above the limit, so the result is STALE.
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;

                    // ignore age if staleAfterMillis <= 0
                    if (staleAfterMillis > 0 && (age < 0 || age > staleAfterMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The status becomes FRESH only after getPlaylist returns, so readers never
                    // see FRESH before the playlist exists.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // hand the loaded playlist over to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // On cancel or failure it returns null without changing the status, so it stays as
                // the caller set it; onHandleIntent then decides between CANCELLED_LOADING and
                // PLAYLIST_NOT_LOADED.
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the two catch blocks has assigned errorStatus.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus from the same preferences file, so it works from any
     * component in the app. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        String prefsName = "com.renmelin.popularacudedicatii.Radio168738.PlaylistManager";

        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String name = prefs.getString("STATUS", defaultValue);
            // The stored string must be a PlaylistStatus constant name, which setStatus guarantees
            // by writing newStatus.name().
            defaultStatus = PlaylistStatus.valueOf(name);
        }

        return defaultStatus;
    }

    public static String getPrefsName() {
        return "com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.";
    }

    /**
     * Lets other code replace the shared playlist that later EXPAND and SAVE requests will work
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast, as does an IOException from the save.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the save job; onDestroy checks for SAVING so that it does
            // not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                    playlistFileName);

                broadcastManager.sendBroadcast(localIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Set before broadcastError because the error intent copies its STATUS extra from the
        // status field.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(playlistFileName, null);
    }

    /**
     * Updates both the field and the persisted copy, so in-process callers and readStatus see the
     * same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        String prefsName = "com.renmelin.popularacudedicatii.Radio168738.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast with the current status name; the filename and the playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent localIntent;
        localIntent = new Intent();

        localIntent.setAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());

        if (playlistFileName != null) {
            localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                playlistFileName);
        }

        if (playlistId != null) {
            localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // EXPANDING also counts as loading, so callers waiting for a load also wait while an
        // expand runs.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        // Busy covers only SAVING and EXPANDING, not LOADING.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in the worker methods uses it, and onHandleIntent
        // runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked CANCELLED unless a save is in progress, in which case the
        // loader field holds the save job and is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isPending())) {
            // cancel the unfinished loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one request per call on the worker thread. LOAD, EXPAND and SAVE each set an
     * in-progress status first and end with a broadcast or a stored status; CANCEL needs no work
     * here because onStartCommand has already handled it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res;
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        String playlistAsStringFromIntent;

        if ("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            playlistAsStringFromIntent =
                intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
            // If the sender leaves out the max age, loads older than 24 hours (86400000 ms) are
            // rejected as STALE.
            long staleAfterMillis =
                intent.getLongExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (playlistAsStringFromIntent == null || "".equals(playlistAsStringFromIntent)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistAsStringFromIntent, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistAsStringFromIntent, staleAfterMillis);

            // Checked after loadPlaylist returns, so a CANCEL that arrives during the load wins
            // over any result, even a non-null playlist.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistAsStringFromIntent, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();

                    localIntent.setAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced only on success, so a failed load leaves the
                    // previous playlist in place for EXPAND and SAVE.
                    currentPlaylist = playlist;

                    localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                        playlistAsStringFromIntent);
                    localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // Covers STALE, NOT_FOUND and ERROR_LOADING, as well as a failed load that left
                // the status at LOADING; the status extra tells receivers which case occurred.
                Intent localIntent = new Intent();

                localIntent.setAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS",
                    status.name());
                localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                    playlistAsStringFromIntent);

                broadcastManager.sendBroadcast(localIntent);
            }
        } else if ("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the shared playlist, so a LOAD or setCurrentPlaylist call must have
            // supplied one first; otherwise the result is ERROR_EXPANDING.
            Playlist playlistToUse = currentPlaylist;

            if (playlistToUse == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlistToSave = null;
            String currentPlaylistId = playlistToUse.id;

            // Each of the four extras must name a string-array resource, because their values go
            // straight to getStringArray; when an extra is missing, the default is 0.
            int filesResId =
                intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId =
                intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId =
                intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent
                .getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String saveToPlaylistFilename =
                intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
            // Only an empty string marks expand-only. A null filename with the save flag set still
            // reaches savePlaylist, which reports ERROR_SAVING.
            boolean expandOnly = "".equals(saveToPlaylistFilename);
            boolean saveAfterBuilding = !expandOnly
                                            && intent.getBooleanExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A CANCEL received before the expander exists stops the request here and reports the
            // id of the current playlist.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToUse.id);
                return;
            } else {
                if ((res = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlistToUse.id, playlistToUse.title);

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // set locally supplied arrays for file, title ... as defaults
                        expander.fileList = playlistToUse.fileList;
                        expander.titleList = playlistToUse.titleList;
                        expander.descriptionList = playlistToUse.descriptionList;
                        expander.trackTypeList = playlistToUse.trackTypeList;

                        // build a new Playlist with supplied sources
                        playlistToSave =
                            expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander can be cancelled from onStartCommand while build() runs, and in that
            // case any result it produced is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else {
                if (playlistToSave != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlistToSave);

                    if (playlistToSave != null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful expand replaces the shared playlist, which lets a
                        // later SAVE request write the expanded version.
                        currentPlaylist = playlistToSave;

                        localIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID",
                            playlistToSave.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers learn of
                    // the expansion even if the save then fails.
                    if (saveAfterBuilding) {
                        savePlaylist(playlistToSave, saveToPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        } else if ("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever the shared playlist holds; a null playlist or a missing filename ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME"));
        } else if ("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect at once instead of waiting in the
     * IntentService queue behind the request that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.CANCEL".equals(action)) {
                // Raising the flag and cancelling the loader and expander lets the worker stop at
                // its next check, and onHandleIntent then reports a CANCELLED status.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop; the intent is still passed to super below, so it
                // reaches onHandleIntent, which ignores CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
