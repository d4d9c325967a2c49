/*
 * Runs playlist work on the IntentService worker thread. It loads a playlist file, expands the
 * loaded playlist with tracks read from string-array resources, and saves a playlist back to a
 * file. Each request arrives as an Intent whose action selects a branch in onHandleIntent, and
 * each outcome is sent as a local broadcast carrying status, filename or playlist id extras.
 * Progress is written as a status name into SharedPreferences, so other components can query it
 * through the static read helpers. The last loaded or expanded playlist is kept in a static field
 * that later expand and save requests read, and a cancel request is caught in onStartCommand.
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

public class Radio168767_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	/**
	 * Every extra key, for both requests and broadcasts, starts with this prefix, which is
	 * separate from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.renmelin.popularacudedicatii.PlaylistManager."
			+ "extra.";

	// String arguments
	private static final String EXTRA_FILENAME   = EXTRA_PREFIX
			+ "FILENAME";

	// Long arguments
	private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	// Boolean arguments
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Int arguments
	private static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	// Broadcast Actions
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the current status name and, when known, the filename or
	 * playlist id that failed.
	 */
	private static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// Broadcast extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance within the process. It is set after a
	 * successful load or expansion and read by the expand and save branches.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. It mirrors the last value passed to updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once a cancel request sets this, the load and expand branches report cancellation instead of
	 * a result.
	 */
	private volatile boolean cancelled = false;

	public Radio168767_PlaylistManager() {
		super("Radio168767_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, because that check only runs
	 * when maxAgeMillis > 0. Without this extra, onHandleIntent would default to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio168767_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * data is fresh enough; otherwise it returns null with status set. A cancelled load leaves
	 * status at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Try to load the playlist
				long creationTime = System.currentTimeMillis();
				loader.load(this, filename);

				// If the playlist loaded successfully
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Ensure the playlist is not too old
					long ageMillis = creationTime - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// The playlist is too old
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is not too old
						// Return the playlist
						result = loader.getPlaylist(this);
						// FRESH is written before the audio service receives the playlist, so a
						// status query made from that callback already sees it.
						updateStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of IOException; that order lets a missing file report NOT_FOUND instead
				// of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}	

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * Reads the same preferences file that updateStatus writes. Its name is the action prefix
	 * without the trailing dot. The stored string must be an enum constant name, as updateStatus
	 * writes it, for valueOf to parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		// This name must stay identical to the one in readStatus, or the status queries would read
		// a different file.
		String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences preferences = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * This method is called by the Android framework before onStartCommand()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish so the file is not cut off. A pending or running load
	 * is cancelled by setting the loader state directly, and an expansion is cancelled in any
	 * state.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel saving
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading still in progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expanding still in progress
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

				// Written before the filename check so that isLoadingOrExpanding reports true for
				// the whole load.
				updateStatus(PlaylistStatus.LOADING);

				// Get the parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The cancel check comes after the load because a cancel from onStartCommand may
				// have marked the loader while load() was running.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// If we were requested to stop
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Inform of loading complete
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast so receivers can fetch
						// it through getPlaylist when they get the playlist id.
						setSharedPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					final Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				updateStatus(PlaylistStatus.EXPANDING);

				// Get the parameters
				Playlist loaded = Radio168767_PlaylistManager.sharedPlaylist;
				if (loaded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loaded.id;
				final int resIdFiles      = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
				final int resIdTitles     = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
				final int resIdDescs      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still passes here, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If we were requested to stop
				Playlist expanded = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				else if (loaded != null) {
					// Try to load the material to expand with
					Resources resources = getResources();
					if (resources != null) {
						String[] files      = null;
						String[] titles     = null;
						String[] descs      = null;
						String[] trackTypes = null;

						// The expander gets the loaded playlist's id, title, description, author,
						// category and image URL, so the expanded playlist keeps the same identity
						// and metadata.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expander != null) {

							// Load the material
							files      = resources.getStringArray(resIdFiles);
							titles     = resources.getStringArray(resIdTitles);
							descs      = resources.getStringArray(resIdDescs);
							trackTypes = resources.getStringArray(resIdTrackTypes);

							// Expand
							expander.description = loaded.description;
							expander.author = loaded.author;
							expander.category = loaded.category;
							expander.imageUrl = loaded.imageUrl;
							expanded = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}

				// If we were requested to stop
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// If we can't expand
				else if (expanded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					updateStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						// Given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
					}
					if (expanded != null) {
						// Inform of expansion complete
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later SAVE request writes the
						// expanded version.
						setSharedPlaylist(expanded);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(localIntent);
					}

					// The save runs in the same worker call, after the EXPANDED broadcast, so
					// receivers learn of the expansion before the save result.
					if (saveAfterExpanding) {
						// Save the expanded playlist
						savePlaylist(expanded, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Radio168767_PlaylistManager.sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Checks its input, sets SAVING, and writes the playlist through a loader built around it. It
	 * broadcasts PLAYLIST_SAVED on success, or an error with the filename on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Don't use invalid input
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Update status
		updateStatus(PlaylistStatus.SAVING);

		// The loader is stored in the field that onDestroy inspects, but the SAVING status keeps
		// onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			updateStatus(PlaylistStatus.SAVED);

			// Inform of saving complete
			final Intent localIntent = new Intent();
			localIntent.setAction(ACTION_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);

		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is read from the field when the error is sent, so callers must call
	 * updateStatus first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Inform of the error
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					// Flag that we were asked to stop
					cancelled = true;

					if (loader != null) {
						// Cancel any loading
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						// Cancel any expanding
						expander.cancel();
					}

					// Stop the service
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
