/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and also committed to private shared
 * preferences, so other components can poll it through the static status helpers. A load reads a
 * file through a PlaylistLoader and checks its age. An expand rebuilds the current playlist with
 * tracks from string-array resources and may then save it, while a save writes the current
 * playlist. Outcomes go out as local broadcasts, the static currentPlaylist holds the last loaded
 * or expanded result, and a CANCEL intent is caught in onStartCommand so it can reach work already
 * running.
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

/**
 * The <code>PlaylistManager</code> loads, expands, and saves playlists on the service's worker
 * thread and reports the results through broadcasts.
 */
public class Radio168762_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set, any later load in this instance reports CANCELLED_LOADING
     * and any later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, and cancelled from the main thread by onDestroy and
     * onStartCommand, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so it must be set
     * before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // the most recently loaded or expanded playlist

    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio168762_PlaylistManager() {
        super("Radio168762_PlaylistManager");
    }

    /**
     * Shares its "com.renmelin.popularacudedicatii.Radio168762.PlaylistManager." start with
     * every action and broadcast name below.
     */
    public static String getActionPrefix() {
        return "com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.";
    }

    /**
     * Whether a playlist is being loaded or expanded, according to the persisted status.
     */

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while an expand is running, as recorded in preferences.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from preferences rather than the field, so it works from any ContextWrapper
     * without a service instance, and returns UNKNOWN when nothing has been stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager",
                MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field first, then commits synchronously, so a status read from preferences right
     * after this call matches the field; commit blocks the worker thread until the write finishes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager",
                MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader is the writer and is left to finish; otherwise a running
        // or pending loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // cancel a loader that is still busy unless a save is in progress

            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates an intent for this service that loads the playlist stored in the given file.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 is stored explicitly, so loads started from this intent skip the expiry
        // test instead of using the one-day default in onHandleIntent.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.LOAD",
                null, context, Radio168762_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours; it applies only when the intent carries no max-age
				// extra.
				long maxAgeMillisecs = intent.getLongExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;

				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no filename extra when the name was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a CANCEL can arrive while the load runs; the
					// service flag, the loader's state or a leftover expander's state all turn the
					// outcome into CANCELLED_LOADING, discarding any playlist that was returned.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so a receiver can
							// fetch it with getCurrentPlaylist and match it against the id extra.
							currentPlaylist = playlist;
							responseIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
							responseIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						responseIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());
						responseIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String filename = null;

				// Expanding works only on the static current playlist; with none present it fails
				// with ERROR_EXPANDING and an error carrying neither filename nor id.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlistId = playlist.id;
					Resources resources = null;
					// Any id absent from the intent becomes 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int fileTypesResId = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");

					// The save flag is read only for a non-empty filename; savePlaylist also
					// refuses a null or empty name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// On cancel, the cancellation is reported and nothing more is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						resources = getResources();
					}

					if (resources != null) {
						// The expander copies the id, title and metadata of the current playlist,
						// then adds tracks from the four parallel resource arrays and builds a new
						// playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] fileTypes = resources.getStringArray(fileTypesResId);

							playlistExpander.description = playlist.description;
							playlistExpander.creator = playlist.creator;
							playlistExpander.source = playlist.source;
							playlistExpander.expanderId = playlist.expanderId;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, fileTypes)
									.build();
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A CANCEL that lands during addTracks or build is caught here through the
				// expander, even if a playlist was already built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
                    // AudioService is told before currentPlaylist changes and before the
                    // PLAYLIST_EXPANDED broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist that becomes current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						responseIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}

					// The save runs on this same thread after the EXPANDED broadcast, moving the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent takes intents one at a time
            // and would only see this one after the running work had finished.
            if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.CANCEL".equals(action)) {
                // set the flag on the service and cancel the loader or expander that might be active

                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The CANCEL intent still reaches the superclass below, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough; every other
     * path returns null and leaves a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Returns null, marking a failure as ERROR_LOADING; the caller checks for
                    // cancellation afterward.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long timeLoaded = playlistLoader.timestamp;
                long age = (now - timeLoaded);
                // For example, with a max age of 86400000 and a loader timestamp 90000000 ms
                // before now, the age exceeds the limit and the result is STALE; a timestamp later
                // than now gives a negative age and also counts as old.
                boolean isOld = age < 0 || age > maxAgeMillisecs;

                // a non-positive max age disables the expiration test

                if (maxAgeMillisecs > 0 && isOld) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before the caller checks for cancellation and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED
     * on success; a null playlist, a missing name or an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is SAVING while this loader runs, so onDestroy leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent confirmationIntent = new Intent();
                    confirmationIntent.setAction("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    confirmationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    confirmationIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(confirmationIntent);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every error report carries the current status name; the filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);

        }

        if (playlistId != null) {
            intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so the playlist outlives the service instance and can be read by callers that never
     * start it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
