/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static getStatus, isLoading,
 * isExpanding and isSavingOrExpanding queries can read it from any context. A loaded or expanded
 * playlist becomes the static currentPlaylist and is handed to AudioService. Expand and save work
 * on that stored playlist, so a load or setCurrentPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker is busy.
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

public class Radio168755_PlaylistManager extends IntentService
{
	/**
	 * Shared by all service instances and read by callers through getCurrentPlaylist; it is set
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key STATUS.
	 */
	static final String PREFS_NAME = "com.renmelin.popularacudedicatii.Radio168755.PlaylistManager";
	public static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";
	
	public Radio168755_PlaylistManager() {
		super("Radio168755_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a stored copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio168755_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads filename through a new PlaylistLoader, kept in the loader field so a cancel can reach
	 * it. Returns the playlist only when the load neither failed nor was cancelled and its age
	 * fits maxAgeMillis. Otherwise it returns null and leaves a status explaining why (STALE,
	 * NOT_FOUND or ERROR_LOADING), or leaves LOADING unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){	
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load( this, filename );
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadTime = loader.timestamp;
					// Age runs from the loader's timestamp to the moment just before loading. For
					// example, with maxAgeMillis 86400000 and a timestamp 7200000 ms earlier, age
					// 7200000 passes as FRESH. A negative age, meaning a timestamp after the
					// start, counts as STALE.
					long age = before - loadTime;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist( this );
						setStatus(PlaylistStatus.FRESH);
						// Hands the fresh playlist to AudioService before onHandleIntent stores
						// and broadcasts it.
						AudioService.onPlaylistLoaded( playlist );
					}
					else {		
						setStatus(PlaylistStatus.STALE);
					}
				}					
				else if (loader.hasFailed()) {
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
	 * Reads the persisted status, falling back to UNKNOWN when no value is stored. valueOf throws
	 * on a name that is not a PlaylistStatus constant; setStatus stores only enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}

	public static String getIntentPrefix() {
		return "com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio168755_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves playlist under filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException leaves errorSaving true, which gives
	 * ERROR_SAVING plus an error broadcast. The loader field is replaced by a loader wrapping the
	 * playlist, and onDestroy leaves that loader alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save( this, filename );
					setStatus(PlaylistStatus.SAVED);
					errorSaving = false;
					
					// send broadcast
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it. commit writes synchronously, so a static query
	 * made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name as the reason, so callers set the error
	 * status first. filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a live instance. isLoading also counts
	 * EXPANDING, and isSavingOrExpanding groups SAVING with EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. A running or pending
		// load is marked CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// sets 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist( filename, maxAgeMillis );
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel flagged from onStartCommand during the load is caught here and reported
				// as CANCELLED_LOADING, in place of a loaded or not-loaded broadcast.
				if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// send broadcast
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio168755_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}										
					}
					else {
						// send broadcast
						Intent notLoadedIntent = new Intent();
						// Reached when the load finished without a cancel but returned null. The
						// status extra tells receivers whether it was STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus(PlaylistStatus.EXPANDING);
								
				// Expansion works on the playlist stored by an earlier load; without one it ends
				// with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
								
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each id names a string array resource. The intent must carry all four, since a
				// missing extra falls back to 0, which getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A save after expanding is requested only when the filename is not empty and
				// EXTRA_SAVE_AFTER_EXPANDING is true.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is placed in the field before building, so a cancel that
						// arrives meanwhile can stop it. The original playlist's id, title,
						// description, image, genre and link carry over.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(types);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.genre = playlist.genre;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build, because a cancel may arrive while addTracks runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// send broadcast
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, so
					// receivers calling getCurrentPlaylist see it.
					Radio168755_PlaylistManager.currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(expandedIntent);
					
					// Runs after the expanded broadcast; the status then moves on to SAVING, and
					// then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
				// stored.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// already handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
			// pass on to onHandleIntent
		}
	    
	    return super.onStartCommand(intent, flags, startId);
	}
}
