/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, chosen by action names built from a shared prefix. Each step records a status in a
 * volatile field and in private SharedPreferences under "STATUS", so the static queries can read
 * it from any context without a service instance. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error). The latest loaded or expanded playlist is kept in a static
 * field that expand and save read as their input. A CANCEL action is caught in onStartCommand on
 * the main thread, where it flags the loader and expander of a job that may be running.
 */
package com.renmelin.popularacudedicatii;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renmelin.popularacudedicatii.Playlist.PlaylistExpander;
import com.renmelin.popularacudedicatii.Playlist.PlaylistLoader;
import com.renmelin.popularacudedicatii.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168747_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives service instances and is visible through the static accessors;
	 * replaced after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Every action and broadcast name appends a suffix such as "action.LOAD" to this prefix, so
	 * senders and receivers must build names the same way to match.
	 */
	static public String getActionPrefix() {
		return "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.";
	}
	

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current job's loader and expander are held in fields so a cancel request arriving on the
	 * main thread can reach them while they run.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL action; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the file through a new loader and returns the playlist only if it is not older than
	 * maxAgeMilliSecs; otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING.
	 * Example: with a one-day limit and a timestamp 25 hours old, age exceeds the limit, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist retval = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				// Sampled before loading, so time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load leaves newStatus UNKNOWN, so the status stays LOADING
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Got a playlist
					long age = now - loader.timestamp;
					
					// A limit of zero or less disables the age check; a negative age, meaning a
					// timestamp in the future, counts as stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						retval = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						
						// The audio service gets the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(retval);
					} else {
						newStatus = PlaylistStatus.STALE;						
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			} 
			
			if (newStatus != PlaylistStatus.UNKNOWN) {
				setStatus(newStatus);
			}
		}
		
		return retval;
	}

	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Reads the persisted value, so it works without a running service; returns UNKNOWN when
	 * nothing has been stored yet. The stored string must be a PlaylistStatus name for valueOf to
	 * accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio168747_PlaylistManager() {
		super("Radio168747_PlaylistManager");
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a running or pending load or expand is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { 
			if(loader != null && (loader.isRunning() || loader.isPending())) loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Max age 0 tells loadPlaylist to skip the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio168747_PlaylistManager.class);
		retval.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
		retval.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return retval;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Loading a playlist 
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the age limit defaults to one day.
				long millis = intent.getLongExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				// A missing or empty filename is reported as a loading error without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = this.loadPlaylist(filename, millis);
					// A cancel takes priority over a result, so no PLAYLIST_LOADED is sent and the
					// current playlist is not replaced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that the playlist was loaded
							Intent broadcast = new Intent();
							broadcast.setAction(Radio168747_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(Radio168747_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason set by loadPlaylist, such as STALE or NOT_FOUND, or still
						// LOADING when the loader failed without throwing.
						broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expand a playlist
				setStatus(PlaylistStatus.EXPANDING);

				int resIdFiles = 0;
				int resIdTitles = 0;
				int resIdDescriptions = 0;
				int resIdTrackTypes = 0;
				String filename = null;
				boolean saveFlag = false;

				Playlist expanded = null;
				Resources res = null;

				// Expansion works on the current playlist; with none, every step below is skipped
				// and the job ends as ERROR_EXPANDING.
				Playlist unfixedPlaylist = Radio168747_PlaylistManager.getCurrentPlaylist();
				String unfixedPlaylistId = null;
				
				if (unfixedPlaylist != null) {
					unfixedPlaylistId = unfixedPlaylist.id;
					
					resIdFiles = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", 0);
					resIdTitles = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", 0);
					resIdDescriptions = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					resIdTrackTypes = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
					// A save after expanding is only requested for a non-empty filename; a null
					// filename gets through here and is rejected later by savePlaylist.
					saveFlag = !"".equals(filename) ? intent.getBooleanExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unfixedPlaylist.id);
						return;
					} else {
						if (unfixedPlaylist != null) {
							res = this.getResources();
							if (res != null) {
								// The expander takes the source id and title, and the remaining
								// metadata is copied over so the expanded playlist keeps it.
								expander = new PlaylistExpander(unfixedPlaylist.id, unfixedPlaylist.title);

								if (expander != null) {
									// Track data comes from app string-array resources whose ids
									// were passed in the intent.
									String[] files = res.getStringArray(resIdFiles);
									String[] titles = res.getStringArray(resIdTitles);
									String[] descriptions = res.getStringArray(resIdDescriptions);
									String[] trackTypes = res.getStringArray(resIdTrackTypes);

									expander.title = unfixedPlaylist.title;
									expander.subtitle = unfixedPlaylist.subtitle;
									expander.description = unfixedPlaylist.description;
									expander.category = unfixedPlaylist.category;

									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}										
				}
				
				// A cancel that reached the expander while it was building is reported as
				// CANCELLED_EXPANDING, not as success.
				if (unfixedPlaylist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unfixedPlaylistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// This passes the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						// Broadcast that the playlist was expanded
						Intent broadcast = new Intent();
						broadcast.setAction(Radio168747_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// The chained save runs on this worker thread, so it finishes before the next
					// queued intent is handled.
					if (saveFlag) {
						savePlaylist(expanded, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unfixedPlaylistId);
				}


			} else
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saving a playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				final Playlist playlistToSave = Radio168747_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
				
			} else
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Rejects a null playlist or an empty filename, then writes through a loader that wraps the
	 * playlist. It ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an error
	 * broadcast on bad input or IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the shared field, so a CANCEL can mark it, while onDestroy leaves it alone
			// because the status is SAVING.
			loader = new PlaylistLoader(playlistToSave);
			if (loader == null) {
			} else {
				try { 
					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(Radio168747_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		
		if (prefs != null) {
			ed = prefs.edit(); 	
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}

	}

	/**
	 * Each error broadcast carries the current status as its reason; filename and playlist id are
	 * added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio168747_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Called on the main thread when the intent arrives, before it is queued, so a CANCEL can
	 * reach a job already running in onHandleIntent; the queued CANCEL intent is then ignored
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ((Radio168747_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// After the stop request, onDestroy cancels any loader or expander still running
				// or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
