/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so the static status checks can read progress
 * from any component without binding to the service. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then take as their input, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is intercepted in onStartCommand on the main thread,
 * flagging the running loader or expander instead of waiting behind it in the queue.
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

public class Radio168744_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; with its trailing dot removed it also names the
	 * shared preferences file that holds STATUS.
	 */
	private static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.";
	/**
	 * Prefix for every extra key read from intents and put into broadcasts; it differs from
	 * ACTION_PREFIX, so callers must build extra keys from this one.
	 */
	private static final String EXTRA_PREFIX = "com.renmelin.popularacudedicatii.PlaylistManager.extra.";
	
	/**
	 * Set in onCreate, which the framework runs before any intent is handled, so the broadcast
	 * methods can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Used by the setCurrentPlaylist() and getCurrentPlaylist() methods to enable other
	 * app components to access the currently loaded playlist. Note that this field is NOT part
	 * of the state info maintained in shared prefs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the loader for the current load or save; volatile because onStartCommand and onDestroy
	 * read and cancel it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the current expander, shared across threads for the same reason as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; read after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Radio168744_PlaylistManager() {
        super("Radio168744_PlaylistManager");
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last value any instance wrote, even
	 * when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING is included because an expand can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; it reads the same preferences file that
	 * setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on; it is static, so it lasts as
	 * long as the process, not the service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Builds an explicit LOAD intent; the zero max age turns off the staleness check, whereas a
	 * LOAD intent without that extra defaults to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio168744_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from file and returns it. If anything goes wrong, returns null and sets the 
	 * status as appropriate.
	 * @param filename	Name of the file to load from
	 * @param maxAgeMillisecs	Max number millisecs since playlist file was modified for playlist to be loadable
	 * @return Playlist from file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so a CANCEL or onDestroy can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { 
			return playlist; 
		}
		
		try {
			// Taken before loading, so the age is measured from when the request started.
			long before = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long fileAgeMillisecs = before - loader.timestamp;
				// Example: with maxAge 86400000, a file stamped 90000000 ms earlier is STALE, and
				// so is a timestamp in the future (negative age); maxAge 0 accepts any age.
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					// A stale file leaves playlist null, so onHandleIntent broadcasts
					// PLAYLIST_NOT_LOADED with STATUS STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (!loader.isCancelled()) {
				// A cancelled load sets no status here; onHandleIntent records CANCELLED_LOADING
				// instead.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) { 
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND); 
		} catch (IOException ioe) { 
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING); 
		} 
		return playlist;
	}
	
	/**
	 * Null playlist and null or empty filename end in ERROR_SAVING plus an ERROR broadcast;
	 * otherwise the result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Assigning the field makes this save visible to onDestroy, which leaves the loader alone
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent saveIntent = new Intent();
			saveIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(saveIntent);
		} catch (IOException ioe) { 
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
		} 
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then the name is persisted with commit(), which writes
		// synchronously, so the static readers see the new status once this returns.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * STATUS carries whatever setStatus last stored, so callers set the specific error status
	 * first; a null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so saves are
		// not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
		    if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
		    	this.cancelled = true;
		    	if (this.loader != null) {
		    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (this.expander != null) {
		    		this.expander.cancel();
		    	}
		    	// Asking the service to stop leads to onDestroy, which repeats the cancel checks.
		    	this.stopSelf();
		    }
		}
	    // The CANCEL intent still goes to super, so it is queued too and reaches the empty CANCEL
	    // branch of onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
	    if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			// LOADING is written before the filename is checked, so status readers see the request
			// as soon as it starts.
			setStatus(PlaylistStatus.LOADING);
	    	final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
	    		
	        if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
	        }
	        
			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

	        // Cancellation is checked after loading and takes precedence over any playlist that
	        // came back, which then does not replace currentPlaylist.
	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
	        }
	        else if (playlist == null) {
				// STATUS carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent failIntent = new Intent();
				failIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
				failIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(failIntent);
	        }
	        else {
		        // Notify that the playlist has been loaded
	
	        	if (playlist != null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Set before the broadcast so receivers can fetch the playlist with
		        	// getCurrentPlaylist.
		        	currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					loadIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
	        	}
	        }
	    }
	    else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	    	// Read once, so a later setCurrentPlaylist cannot swap the template during expansion.
	    	final Playlist templatePlaylist = currentPlaylist;
	    	if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
	    	}
	    	final String playlistId = templatePlaylist.id;
	    	final int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
	    	final int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
	    	final int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
	    	final int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
	    	final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	    	// Needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null filename still
	    	// passes this test and is rejected later by savePlaylist with ERROR_SAVING.
	    	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
	    	
	    	Playlist expandedPlaylist = null;
	    	
	    	// Checked before any resources are read, so an early CANCEL skips the expansion work.
	    	if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
	    	}
	    	else if (templatePlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// Stored in the field so a CANCEL can reach it while tracks are being added.
					expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
					if (expander != null) {
						// An absent id extra defaults to 0, which getStringArray rejects with
						// Resources.NotFoundException.
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.title = templatePlaylist.title;
						expander.imageUrl = templatePlaylist.imageUrl;
						expander.description = templatePlaylist.description;
						expander.category = templatePlaylist.category;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
	    	}
	    	
	        // Tested before the result, so a cancel during expansion reports CANCELLED_EXPANDING
	        // even when build() returned a playlist.
	        if (expander != null && expander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistId);
	        	return;
	        }
	    	if (expandedPlaylist != null) {
				// EXPANDED is recorded and AudioService is told before the broadcast; a requested
				// save runs afterwards and moves the status on to SAVING, then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is passed the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}
				
		    	if (saveAfterExpanding) {
		    		savePlaylist(expandedPlaylist, filename);
		    	}
	    	}
	    	else {
				// Reached when getResources() returned null or build() returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlistId);
	    	}
	    }
	    else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			// SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
			// missing filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
	    	final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
	    	savePlaylist(currentPlaylist, filename);
	    }
	    else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
	    	// Cancelling is handled in onStartCommand()
	    }
    }
}
