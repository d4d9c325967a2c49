/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * readStatus and is* helpers. The static currentPlaylist links the actions: a successful load sets
 * it, expand reads it and replaces it with the result, and save writes it out, so a load or
 * setCurrentPlaylist call must come first. Cancel requests are handled in onStartCommand on the
 * main thread while the worker may be busy, which is why the shared loader, expander and flags are
 * volatile.
 */
package com.renmelin.popularacudedicatii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168740_PlaylistManager extends IntentService {
	/**
	 * Shared by the actions and broadcasts, and exposed through getActionPrefix so receivers can
	 * build filters; with its trailing dot removed it also names the shared preferences file that
	 * holds the status.
	 */
	private static final String _ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168740.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = _ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = _ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = _ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys do not start with _ACTION_PREFIX, so they cannot be built from getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the id, SAVED the filename, and ERROR the status plus an optional filename or id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by cancel handling on the main thread and read on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * broadcastError and the NOT_LOADED broadcast report this field, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;   

    
    public Radio168740_PlaylistManager() {
        super("Radio168740_PlaylistManager");
    }
    
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio168740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	
    	return intent;
    }
    
    
    public static String getActionPrefix() {
    	return _ACTION_PREFIX;
    }
    
    
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit() writes synchronously, so once setStatus returns, readStatus in another
		// component sees the new value.
		SharedPreferences sp = getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		// Returns UNKNOWN when no status has ever been stored; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns a playlist only when the read succeeds and its timestamp is within maxAge. Example:
     * maxAge 86400000 and a timestamp 90000000 ms old gives age > maxAge, so the status becomes
     * STALE and the result is null. A timestamp in the future gives a negative age, which is also
     * STALE when maxAge > 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	    	PlaylistStatus status;
			try {
				// Captured before the read, so the time spent loading is not added to the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a non-positive maxAge accepts a playlist of any age
		    		if (maxAge <= 0  || ((age >= 0)  && (age <= maxAge))) {
			    			playlist = loader.getPlaylist(this);
			            	setStatus(PlaylistStatus.FRESH);
			    			// AudioService is notified here, before onHandleIntent broadcasts the
			    			// load.
			    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read returns null without changing the status, leaving it as the
				// caller set it, usually LOADING.
				return playlist;
			} catch (FileNotFoundException e1) {
	    		// FileNotFoundException is a subclass of IOException, so this catch must stay
	    		// first; a missing file then reports NOT_FOUND instead of ERROR_LOADING.
	    		status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
	    		status = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only after an exception, since every path through the try returns early.
			setStatus(status);
		}
		
		return playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field, so a cancel can reach this loader; onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);

    			Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intent);  
    			
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set; every caller sets the failure status just before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);    
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    /**
     * Lets another component supply the playlist that a later expand or save will use without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    @Override
	public void onCreate() {
    	super.onCreate();
    	
    	// onCreate runs before any intent reaches onHandleIntent, so the broadcaster is ready for
    	// every action.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
   
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect at once
    	// instead of waiting behind the running job.
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}

	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
		        // The cancel intent is still queued by super below, but onHandleIntent has no
		        // branch for it and ignores it.
		        stopSelf();	        	
	        }
    	}
        
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}   
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}  

		super.onDestroy();
	}
    
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each intent runs to completion on the single worker thread; an unknown action does
		// nothing.
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	// Set before the filename check, so a missing filename goes from LOADING straight
	        	// to ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// defaults to one day
	        	final long maxAge = (long)intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	
	        	Playlist playlist = loadPlaylist(filename, maxAge);
			
    			// A cancel wins even when loadPlaylist has already returned a playlist and passed
    			// it to AudioService: the load is then reported as CANCELLED_LOADING and
    			// currentPlaylist is left unchanged.
    			if (cancelled || 
    	        	(loader != null && loader.isCancelled()) || 
    	        	(expander != null && expander.isCancelled())) {
    	    	    
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);    	        	
        			return;
    			}
	        	
	        	if (playlist != null) {
	    			Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Updated only on success; a stale or failed load keeps the previous playlist.
	                currentPlaylist = playlist;
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                broadcaster.sendBroadcast(broadcastIntent);    	        
	        	} else {
	    			Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	                // ERROR_LOADING, so receivers can tell them apart.
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

	                broadcaster.sendBroadcast(broadcastIntent);    	        	
	        	}
        	} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Without a prior load or setCurrentPlaylist this is null, and the expand fails
	        	// with an error broadcast that has no filename or id.
	        	Playlist sourcePlaylist = currentPlaylist;
	        	Playlist playlist = null;
	        	
	        	if (sourcePlaylist != null) {
	            	final String playlistId = sourcePlaylist.id;
	            	
	            	// A missing extra reads as 0, and getStringArray throws
	            	// Resources.NotFoundException for an id that names no array, so callers must
	            	// supply all four.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, because "".equals(null) is false;
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) &&
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	if (cancelled) {			        	
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, sourcePlaylist.id);    	        	
	    	        	return;
	            	} else if (sourcePlaylist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
		        			// Assigned to the field before tracks are added, so a cancel from the
		        			// main thread can reach the build in progress.
		        			expander = new Playlist.PlaylistExpander(
		    					sourcePlaylist.id,
		    					sourcePlaylist.title
		    					);
		    			
		    				if (expander != null) {
				            	String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
	
				    		    // Only the tracks come from the resource arrays; the other
				    		    // metadata is copied from the source playlist.
				    		    expander.description = sourcePlaylist.description;
				    		    expander.version = sourcePlaylist.version;
				    		    expander.author = sourcePlaylist.author;
				    		    expander.url = sourcePlaylist.url;
		    				
				    		    playlist = expander
				    		    	.addTracks(files, titles, descriptions, trackTypes)
				    		    	.build();
		    				}
		    			}
		    		}
		    		
		    		// A cancel during the build is reported even if build() returned a playlist.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);    	        	
		    			return;
		    		}
		    		
		    		if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// The expanded playlist is passed to the audio service.
		    			AudioService.onPlaylistExpanded(playlist);
		    			
		    			if (playlist != null) {
		        			Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the source, so a later
		                    // ACTION_SAVE_PLAYLIST writes the expanded version.
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		                    broadcaster.sendBroadcast(broadcastIntent);    	        
		    			}
		    			
		    			if (saveAfterExpanding) {
		    				// Runs on this same worker thread, taking the status from EXPANDED to
		    				// SAVING and then to SAVED or ERROR_SAVING, each with its own
		    				// broadcast.
		    				savePlaylist(playlist, filename);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	        	} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        	}
	        	
        	} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	        	// Marks SAVING before savePlaylist starts, so an onDestroy in between does not
	        	// cancel the loader.
	        	setStatus(PlaylistStatus.SAVING);

	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
		}
    }
	
}
