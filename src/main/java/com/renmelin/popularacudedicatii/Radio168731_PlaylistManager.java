/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * a volatile field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. A successful load or expand replaces the static current playlist, which later
 * expand and save requests work on, so a load has to come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the active loader or expander and stops the
 * service.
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

public class Radio168731_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.renmelin.popularacudedicatii.Radio168731.";

	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + "PlaylistManager.action.CANCEL";
	
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; LOADED carries
	 * filename and playlist id, NOT_LOADED status and filename, EXPANDED only the playlist id,
	 * SAVED only the filename, and ERROR the status plus whichever of filename or id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + "PlaylistManager.broadcast.ERROR";

	// Info extras.
	public static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Error extras.
	public static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";

	/**
	 * Preference file and key holding the name of the last status set by any instance of this
	 * service.
	 */
	public static final String PREFS_PLAYLIST_MANAGER = "com.renmelin.popularacudedicatii.Radio168731.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers in the process; here only the load and expand success paths
	 * assign it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistFileTask;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio168731_PlaylistManager() {
		super("Radio168731_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + "PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;

		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}

		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;

		PlaylistStatus status = getStatus(contextWrapper);

		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)) {
			isLoadingOrExpanding = true;
		}

		return isLoadingOrExpanding;
	}

	/**
	 * EXPANDING counts here because an expansion can end by saving the expanded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;

		PlaylistStatus status = getStatus(contextWrapper);

		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)) {
			isSavingOrExpanding = true;
		}

		return isSavingOrExpanding;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio168731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without failing or being cancelled and the
	 * file is fresh; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistFileTask = new Playlist.PlaylistLoader();

		if (playlistFileTask != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its age.
				long now = System.currentTimeMillis();
				playlistFileTask.load(this, filename);

				// A cancelled load that did not fail sets no status here; onHandleIntent detects
				// the cancellation and reports it.
				if ((playlistFileTask.isCancelled()) ||
				    (playlistFileTask.hasFailed())) {
					// The task has to stop as soon as possible.
					if (playlistFileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: max age 86400000 and a file timestamp 90000000 ms before now give
					// age 90000000, which exceeds the limit, so STALE is set and null returned. A
					// negative age, from a timestamp later than now, is also stale; a max age of 0
					// or less skips the check.
					long age = now - playlistFileTask.timestamp;

					// Stale?
					if ((maxAgeInMillis > 0) &&
						((age < 0) || (age > maxAgeInMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass; in the other order the NOT_FOUND case would be unreachable and
				// the code would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
	 * before any file is touched; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in playlistFileTask makes it reachable from
			// onStartCommand; onDestroy leaves it alone while the status is SAVING.
			playlistFileTask = new Playlist.PlaylistLoader(playlist);

			if (playlistFileTask != null) {
				try {
					playlistFileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
						
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);							
				}
			}
		}
	}

	/**
	 * The preference copy, written synchronously with commit, is what the static getStatus readers
	 * see, so it is current as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; a null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlirstId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
		}

		if (playlirstId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlirstId);							
		}

		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any onHandleIntent run, since every outcome is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless a save is under way, and a
		// pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistFileTask != null) &&
			((playlistFileTask.isRunning()) || 
			 (playlistFileTask.isPending()))) {
			playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) &&
			((playlistExpander.isRunning()) || 
			 (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent does nothing and sets no status.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age of 86400000 ms is one day; createLoadIntent overrides it with 0.
			long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename == null) ||
				("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeInMillis);

				// Load cancelled?
				if ((cancelled) ||
					((playlistFileTask != null) && 
					 (playlistFileTask.isCancelled())) ||
					((playlistExpander != null) &&
					 (playlistExpander.isCancelled()))) {
					// Cancellation wins over a loaded result: the cancelled flag, the loader's
					// state, or an expander left from an earlier expand request all turn the
					// outcome into CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Notify that the playlist has been loaded.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the one later expand and save intents use.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains why nothing loaded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever the last load or expand left in the static field; with
			// none it fails at once.
			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;

			Playlist expandedPlaylist = null;

			// Each id falls back to 0 when its extra is missing, and getStringArray cannot resolve
			// 0 and throws Resources.NotFoundException, so callers pass all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename gives null, which passes the empty-string test, so with the flag
			// set savePlaylist runs and then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();

				if (resources != null) {
					// The expander starts from the current playlist's id and title and takes over
					// its description, category, subtitle and extras before building a new
					// playlist from the four arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.description = playlist.description;
						playlistExpander.category = playlist.category;
						playlistExpander.subtitle = playlist.subtitle;
						playlistExpander.extras = playlist.extras;
						
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel arriving during addTracks or build is seen here through the expander, after
			// the earlier check of the cancelled flag.
			if ((playlistExpander != null) &&
				(playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Notify that the playlist has been expanded.
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and the
					// optional save, so the save writes the expanded tracks.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);			
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again itself; with no current playlist it reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread for every start request before the intent is queued, so a cancel
	 * reaches the loader and expander while the worker thread is still busy with an earlier
	 * intent. The cancel intent is still passed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistFileTask != null) {
				playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
