/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Every request moves a status value that
 * is kept both in the instance and in private SharedPreferences, so the static helpers can read it
 * from any ContextWrapper without reaching the service. A successful load or expansion replaces
 * the process-wide current playlist, and later expand and save requests read it. A cancel request
 * is handled in onStartCommand on the main thread: it flags the running loader or expander and
 * stops the service.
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

public class Radio168733_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names in this class start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() { return "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager."; }
    protected static final String ACTION_LOAD = "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.LOAD";
    protected static final String EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static Intent newLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio168733_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness test in loadPlaylist, so a load started this way
    	// accepts a saved playlist of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
	
    protected static final String ACTION_EXPAND = "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.EXPAND";
    protected static final String EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    protected static final String ACTION_SAVE = "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.SAVE";

    protected static final String ACTION_CANCEL = "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.CANCEL";
    
    private static final String PREF_STORE_KEY_ANY = "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager";
    private static final String PREF_STORE_KEY_STATUS = "STATUS";
    // Process-wide playlist shared between the callers and the service
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Copy of the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared within an instance; checked before expanding
     * and after loading.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted value, so it works whether or not the service is running, and returns
     * UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_STORE_KEY_ANY, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		if (preferences.contains(PREF_STORE_KEY_STATUS))
    			status = PlaylistStatus.valueOf(preferences.getString(PREF_STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    public Radio168733_PlaylistManager()
    {
        super("Radio168733_PlaylistManager");
    }
        
    /**
     * These checks read the stored value, which outlives the service, so they report whatever
     * state was written last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is one day: 1000*60*60*24 = 86,400,000 ms, which
                // fits in an int before widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation overrides any result: a playlist that finished loading is
                    // dropped if the flag, the loader or an expander from an earlier request is
                    // cancelled.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)))
                    {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
						if (playlist != null)
	                    {
                    		Intent loadedIntent = new Intent();
				            loadedIntent.setAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The current playlist is replaced before the broadcast is sent, so
		                    // receivers calling getCurrentPlaylist get the loaded one.
		                    setCurrentPlaylist(playlist);
				            loadedIntent.putExtra(EXTRA_FILENAME, filename);
				            loadedIntent.putExtra(Radio168733_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(loadedIntent);
	                    }					
                    }
                    // Status has been set by loadPlaylist
                    else
                    {
                    	// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    	// when the loader reported failure without throwing.
                    	Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
                    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                	// A null or empty filename never reaches the loader and is reported as
                	// ERROR_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	if (playlist != null)
            	{
                	String playlistId = playlist.id;
	                // All four ids must be supplied: 0 is not a valid resource id, and
	                // getStringArray throws Resources.NotFoundException for it.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs both the flag and a filename other than the empty string;
	            	// savePlaylist rejects a null name itself.
	            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                
	            	// Only a cancel that arrived before expansion started is seen here; one that
	            	// arrives during the build shows up through expander.isCancelled below.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	}
	                else if (playlist != null)
	                {
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander copies the current index, shuffle and repeat modes
								// and playback position so the expanded playlist continues from
								// the same point.
								expander.currentTrack = playlist.getCurrentIndex();
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
		                        expander.playbackPosition = playlist.playbackPosition;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
	                }
	                if ((expander != null) && (expander.isCancelled() == true))
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null)
	                {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// The listener is notified with the expanded playlist. The
	                	// expanded one becomes current a few lines below.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
	                    {
			                Intent expandedIntent = new Intent();
				            expandedIntent.setAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            setCurrentPlaylist(expandedPlaylist);
				            expandedIntent.putExtra(Radio168733_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(expandedIntent);
	                    }
						// The save runs on this same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true)
							savePlaylist(expandedPlaylist, filename);
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }	            	
            	}
            	// No current playlist to expand
            	else
            	{
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
            	}               
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; with none set, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * The loader field serves both loading and saving, and savePlaylist replaces it. Both fields
     * are volatile because a cancel flags them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Runs on the main thread for each start request before IntentService queues it, so a cancel
	 * takes effect while an earlier request is still busy instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{			
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// The request already inside onHandleIntent is not interrupted; it sees the flags
				// set above once its loader or expander returns.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is writing a file, so it is left alone; otherwise
        // a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        	if (loader.isPending() || loader.isRunning())
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns the playlist only when it loaded and is fresh. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader was cancelled
     * or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
        Playlist playlist = null;
        
    	loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
	        try
	        {			
				// Age is measured from the moment loading began, not from when it finished.
				final long startedLoadingMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled() == true) || (loader.hasFailed() == true))
				{
		        	return playlist;
				}				
				else
				{
					final long ageMillisecs = (startedLoadingMillisecs - loader.timestamp);
					// With the one-day limit, a start at 100,000,000 and a timestamp of 10,000,000
					// give an age of 90,000,000 ms, which is over 86,400,000, so the result is
					// STALE. A timestamp later than the start gives a negative age, also STALE; a
					// limit of 0 or less skips the test.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
		                setStatus(PlaylistStatus.STALE);                
		    			return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				
	        } 
	        catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); } 
	        catch (IOException ie)
	        {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
        }
        return playlist;
    }
    
    /**
     * Updates the in-memory copy first, then persists it with commit, which writes synchronously,
     * so getStatus returns the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREF_STORE_KEY_ANY, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STORE_KEY_STATUS, newStatus.name());
				editor.commit();
			}
    	}
    }
    
  	public final static String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Sends the ERROR broadcast carrying the current status name, which tells cancellations apart
	 * from failures; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
	    intent.setAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.ERROR");

	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before the loader
     * is touched. Otherwise a new loader wraps the playlist and writes it, then sends
     * PLAYLIST_SAVED or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
    	}
    	// SAVING is set again because the expand path calls this method directly, and onDestroy
    	// checks it to leave the save alone.
    	setStatus(PlaylistStatus.SAVING);
    	
    	loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null)
                {
                	try
                	{
				  		loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
                	    Intent intent = new Intent();
                	    intent.setAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_SAVED");

                	    intent.addCategory(Intent.CATEGORY_DEFAULT);
                	    intent.putExtra(EXTRA_FILENAME, filename);
                	    broadcastManager.sendBroadcast(intent);
					} 
                	catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
                }                                
    }
}
