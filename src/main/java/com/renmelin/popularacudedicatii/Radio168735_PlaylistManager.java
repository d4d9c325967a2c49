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
 * A wrapper around the {@link Playlist.PlaylistLoader} and
 * {@link Playlist.PlaylistExpander} classes, to avoid running in the UI thread and
 * potentially causing an "Application Not Responding" error.
 * <p>
 * An <b>IntentService</b> which executes requested <b>Actions</b> on a background worker thread.
 * Requests are added to the work queue via {@link Context#startService(Intent)} calls
 * and processed one after another on a worker thread.
 */
public class Radio168735_PlaylistManager extends IntentService
{
	
	/**
	 * Persists in static memory the last {@link Playlist} loaded or expanded
	 * through an <b>Action</b> dispatched to this {@link IntentService}.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Tracks the current status of the <b>Action</b> the {@link IntentService} is executing
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag to indicate execution of the current <b>Action</b> should be cancelled
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Manages sending of intent broadcasts
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Carries out the work for an <b>Action</b> that calls for a playlist to be loaded from
	 * or saved to a file
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Carries out the work for an <b>Action</b> that calls for a playlist to be expanded
	 * with metadata from a {@link Resources} instance
	 */
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Constructor.  Used by the Android framework.
     */
    public Radio168735_PlaylistManager() {
        super("Radio168735_PlaylistManager");
    }
    
    //-------------------------------------------------------------------------------------------------
    /**
     * Creates an {@link Intent} that asks this service to perform a load <b>Action</b> with the
     * given file name. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.LOAD",
        								null,
        								context,
        								Radio168735_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",      filename);
        // A maximum age of zero disables the check for a stale playlist file
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

  //-------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stays null unless a fresh file loads; a stale file, a missing file, an I/O error, or a
		// cancelled or failed load all return null.
		Playlist loadedList = null;
		
		// Initialise the loader
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try
			{
				// Use the existing playlist file only if it is not too old
				long currentTimeMsec = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status unchanged, normally still LOADING
				// from onHandleIntent().
				if( !loader.isCancelled() && !loader.hasFailed() ) 
				{
					// currentTimeMsec is read before load(), so a slow load doesn't make the file
					// look older than it was when the request started.
					long fileAge = currentTimeMsec - loader.timestamp;
					// A maxAge of zero or less accepts any file age. A negative age, meaning a
					// timestamp in the future, counts as stale, not fresh. Example: maxAge
					// 86400000 with the file saved 90000000 ms ago gives STALE.
					if ( maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge) )
					{
						loadedList = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the list here, before the PLAYLIST_LOADED broadcast is
						// sent and before currentPlaylist is set in onHandleIntent().
						AudioService.onPlaylistLoaded(loadedList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
	
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedList;
	}
    
    //-------------------------------------------------------------------------------------------------
	/**
	 * Gets the current status of the {@link Radio168735_PlaylistManager} as of the last time it updated
	 * its {@link SharedPreferences}
	 * 
	 * @param context - A context in which {@link SharedPreferences} are accessed
	 * 
	 * @return Returns the current status, or {@link PlaylistStatus#UNKNOWN} if the status
	 * 		   has not been persisted yet 
	 */
	static PlaylistStatus getStatus(ContextWrapper context)	
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		
		// This is the same preferences file that setStatus() writes, so the status can be read
		// from outside the service's own instance.
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(   "com.renmelin.popularacudedicatii.Radio168735.PlaylistManager"
												, Context.MODE_PRIVATE                );
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(   sharedPreferences.getString(   "STATUS"
																	        , PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
    //-------------------------------------------------------------------------------------------------
	/**
	 * Gets the prefix shared by the <b>Action</b> strings of the {@link Radio168735_PlaylistManager}
	 * 
	 * @return Returns the prefix
	 */
    static public String getActionPrefix()
    {
        return "com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.";
    }
    
    /**
     * Sets the static {@link #currentPlaylist} field to the specified {@link Playlist}
     * 
     * @param playlistToBecomeCurrent - The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlistToBecomeCurrent)
    {
    	currentPlaylist = playlistToBecomeCurrent;
    }
    
  //-------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist or an empty or null filename is reported as ERROR_SAVING without
		// touching the file.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, so a later CANCEL or onDestroy() acts on this save
			// and not on any earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
  //-------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		// The status is persisted, not only held in the field, so the static getStatus() helpers
		// can see it from other components.
		SharedPreferences sharedPreferences = getSharedPreferences(   "com.renmelin.popularacudedicatii.Radio168735.PlaylistManager"
																   , Context.MODE_PRIVATE                );
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is up to date before the
				// next broadcast goes out.
				sharedPreferencesEditor.commit();
			}
		}
    }//-------------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers must call setStatus() before broadcastError()
		// for the broadcast to carry the right status.
		broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Gets the static {@link #currentPlaylist} field
     * 
     * @return Returns the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    //-------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    //-------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    //-------------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //-------------------------------------------------------------------------------------------------
	@Override
    public void onDestroy()
    {
		// A save in progress is never cancelled here, so a playlist file is not left half written.
		// Expander cancellation below is not affected by this check.
		if (this.status != PlaylistStatus.SAVING)
		if (loader != null && (loader.isPending() || loader.isRunning()) )
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    //-------------------------------------------------------------------------------------------------
    /**
     * Executes the requested <b>Action</b> if it is recognized.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day
                final long   maxAge   = intent.getLongExtra  ("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                															86400000L);
                // Empty labelled statement; it has no effect on control flow.
                Radio168735_PlaylistManagerLoadResult: ;
                Playlist loadedPlaylist = null;
                
                if (filename != null && !"".equals(filename)) {
                	loadedPlaylist = loadPlaylist(filename, maxAge);
	                // A cancel that arrives through onStartCommand() while loading turns into
	                // CANCELLED_LOADING, even if a playlist was already read.
	                if (!this.cancelled && (   loader == null || ( loader.isCancelled()          == false )  )
			    	&&                     (   expander == null || ( expander.isCancelled() == false )  ) ) {
	                	if (loadedPlaylist != null)
	                	{
		                	if (loadedPlaylist != null) {
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// The static playlist is updated before the broadcast, so
		        				// receivers that call getCurrentPlaylist() see the new list.
		        				currentPlaylist = loadedPlaylist;
		        				broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
		        				broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
		        				broadcastManager.sendBroadcast(broadcastIntent);
		                	}
	                	} else {
	            				Intent broadcastIntent_NotFound = new Intent();
	            				broadcastIntent_NotFound.setAction("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            				broadcastIntent_NotFound.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The status is whatever loadPlaylist() left: STALE, NOT_FOUND,
	            				// ERROR_LOADING, or LOADING if the loader failed without throwing.
	            				broadcastIntent_NotFound.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS", status.name());
	            				broadcastIntent_NotFound.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", filename);
	            				broadcastManager.sendBroadcast(broadcastIntent_NotFound);                		
	                	}
	                } else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);                	
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if ("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works on the static currentPlaylist, so a LOAD must have succeeded first,
                // otherwise this reports ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    String     playlistId = unexpandedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    
                	// Get the resource IDs to use for the url listings, titles, descriptions, and track types
                	int filesResId        = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID"       , 0);
                	int titlesResId       = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID"      , 0);
                	int descriptionsResId = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId   = intent.getIntExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
                	
                	String filename = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME");
                	// A null filename passes the empty-string test. If SAVE_AFTER_EXPANDING is
                	// true, savePlaylist() then reports ERROR_SAVING.
                	saveAfterExpanding = (		!"".equals(    filename                                       )
                						&&		intent.getBooleanExtra(      "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING"    
                																					, false ) ) ;
                	
                	// Reinitialise the Playlist and its PlaylistEntries with the desired metadata
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	else if (unexpandedPlaylist != null)
                	{
	                    Resources res = getResources();
	                    if (res != null)
	                    {
	                    	this.expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id
	                    										, unexpandedPlaylist.title  );
	                    	if (expander != null)
	                    	{
		                    	// Get the resource arrays
		                    	final String[] files        = res.getStringArray(   filesResId       );
		                    	final String[] titles       = res.getStringArray(   titlesResId      );
		                    	final String[] descriptions = res.getStringArray(   descriptionsResId);
		                    	final String[] trackTypes   = res.getStringArray(   trackTypesResId  );
		                    	
		            	        
		                    	// Configure and run the expander
		                        expander.annotation = unexpandedPlaylist.annotation;
		                        expander.info       = unexpandedPlaylist.info;
		                        expander.creator    = unexpandedPlaylist.creator;
		                        expander.image      = unexpandedPlaylist.image;
		                        
		                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
		                        								.build();
	                    	}
	                    }
                	}
	            	// Cancellation is checked before the result, so a playlist produced by a
	            	// cancelled expander is never published.
	            	if (expander != null && expander.isCancelled())
	            	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);                	
	                }
	                else if (expandedPlaylist != null)
	                {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is given the expanded instance, and currentPlaylist is
	                	// changed only afterwards.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                if (expandedPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = expandedPlaylist;
		    				broadcastIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		                }
	                	if (saveAfterExpanding) {
	                		// The save runs only after the EXPANDED broadcast has gone out, so a
	                		// failed save is reported separately as ERROR_SAVING.
	                		savePlaylist(expandedPlaylist, filename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError( null
	                				  , playlistId);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if ("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(   currentPlaylist
                			  , intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME"));
            }
			else if ("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		// A request to cancel the current Action is handled immediately, outside of the
    		// normal onHandleIntent() context
	        if ("com.renmelin.popularacudedicatii.Radio168735.PlaylistManager.action.CANCEL".equals(action) )
	        {
	        	// onStartCommand() runs on the main thread and can be entered while
	        	// onHandleIntent() is still busy, so the volatile flags let the worker see the
	        	// cancel.
	        	this.cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Other queued Actions stay queued. The cancelled flag is never reset, so it stays
	    		// set for this service instance.
	    		stopSelf();
	        }
    	}
    	// The CANCEL intent is still queued; onHandleIntent() treats it as a no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
}
