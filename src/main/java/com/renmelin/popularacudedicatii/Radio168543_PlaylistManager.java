/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once from onStartCommand on the main thread. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other code can
 * poll it through the static helpers. Each outcome is announced with a LocalBroadcastManager
 * broadcast. A loaded or expanded playlist is kept in a static field shared by every instance and
 * by callers. Expand and save both work on that current playlist, so a load or setCurrentPlaylist
 * has to come first.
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

public class Radio168543_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.";
	
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public static final String PREFS_NAME = "com.renmelin.popularacudedicatii.Radio168543.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.renmelin.popularacudedicatii.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Despite the name, the long stored under this key is read as a maximum age in milliseconds;
     * zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_SECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private volatile boolean cancelled;
    
    /**
     * Holds whichever loader ran last, for loading or for saving; onStartCommand and onDestroy
     * reach into it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Holds this instance's copy of the persisted status; broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue drains; expand and save read it from here.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    public Radio168543_PlaylistManager()
    {
        super("Radio168543_PlaylistManager");
    }
    
    /**
     * Reads the persisted status, so any component with a context can check it even when no
     * service is running; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if ((settings != null) && settings.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds a load request with a max age of zero, which makes loadPlaylist accept the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio168543_PlaylistManager.class);
 
        loadIntent.putExtra(EXTRA_FILENAME, filename);
 
        loadIntent.putExtra(EXTRA_MAX_AGE_SECS, 0L);
        
        return loadIntent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Radio168543_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect while an earlier load or expand is still running in onHandleIntent.
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	
	        	if (loader != null)
	        	{
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	
	            // Stopping leads to onDestroy, which cancels any loader or expander that is still
	            // pending or running.
	            stopSelf();
	        }
    	}

        // The cancel intent is still queued here, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
    	// A loader used for saving is left alone so a save in progress isn't marked cancelled;
    	// only a loading one is cancelled.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) 
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) 
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action))
	        {
	            setStatus(PlaylistStatus.LOADING);
	            
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The 86400000 ms default is 24 hours; it applies only when the extra is absent,
	            // since createLoadIntent always puts 0.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_SECS, 86400000L);
	            
	            if ((filename == null) || "".equals(filename))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else
	            {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // Cancellation is checked after the load because the main thread may set these
		            // flags while it runs; a cancelled load reports CANCELLED_LOADING in place of
		            // whatever status loadPlaylist left.
		            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            else
		            {
		            	if (playlist != null)
		            	{
		            		if (playlist != null)
		            		{
		            			Intent broadcastIntent = new Intent();
		
		            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			
		            			// The playlist becomes current before the broadcast goes out, so
		            			// receivers can fetch it with getCurrentPlaylist.
		            			setCurrentPlaylist(playlist);
		            			
		                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    	
		            			broadcastManager.sendBroadcast(broadcastIntent);
		            		}
		            	}
		            	else
		            	{
		                	Intent broadcastIntent = new Intent();
		
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	
		                	// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
		                	// ERROR_LOADING, so receivers can tell why nothing was loaded.
		                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		                    broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            }
	            }
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            Playlist playlist = null;
	            
	            Playlist currentPlaylist = getCurrentPlaylist();
	
	            if (currentPlaylist != null)
	            {
		            String playlistId = currentPlaylist.id;
		            
		            // Each of these ids must name a string-array resource; with the default 0,
		            // getStringArray throws Resources.NotFoundException.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving after expanding needs both the flag and a non-empty filename;
		            // savePlaylist also turns a null filename into ERROR_SAVING.
		            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            // A cancel that arrived before any expander exists is caught here, since
		            // onStartCommand has nothing to cancel yet.
		            if (cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
		            }
		            else if (currentPlaylist != null)
		            {
		            	Resources resources = getResources();
		
		            	if (resources != null)
		            	{
				            // Kept in the field so onStartCommand and onDestroy can reach it to
				            // cancel it.
				            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				
		                	if (expander != null)
		                	{
				                String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				                String[] descriptions = resources.getStringArray(descriptionsResId);
				                String[] trackTypes = resources.getStringArray(trackTypesId);
				                
				                // The expanded playlist takes the current one's id, title,
				                // description, source, category and options, while its tracks come
				                // from the four resource arrays.
				                expander.description = currentPlaylist.description;
				                expander.source = currentPlaylist.source;
				                expander.category = currentPlaylist.category;
				                expander.options = currentPlaylist.options;
				
				                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		            	}
		            }
		            
		            // Cancellation wins even when build returned a playlist.
		            if ((expander != null) && expander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            else if (playlist != null)
		            {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// Receives the expanded playlist, which becomes current only afterwards.
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	if (playlist != null)
		            	{
		            		Intent broadcastIntent = new Intent();
		
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		            		setCurrentPlaylist(playlist);
		            		
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    
		            		broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		                
		                // Saving moves the stored status on to SAVED or ERROR_SAVING, so EXPANDED
		                // is not the final value in that case.
		                if (save)
		                {
		                    savePlaylist(playlist, filename);
		                }
		            }
		            else
		            {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		            }
	            }
	            else
	            {
	            	// Expanding needs a current playlist, so this error broadcast carries neither
	            	// a filename nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);	            	
	            }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	            setStatus(PlaylistStatus.SAVING);
	            
	            // Saves whatever playlist is current; savePlaylist turns a missing playlist or
	            // filename into ERROR_SAVING.
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
    	}
    }
    
    /**
     * Loads the file and then judges freshness from the loader's timestamp. It returns the
     * playlist only when it is fresh; otherwise it leaves the reason in the status and returns
     * null. A cancelled loader that has not failed leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
            	long currentTimeMillis = System.currentTimeMillis();
            	
            	loader.load(this, filename);
                
            	if (!loader.isCancelled() && !loader.hasFailed())
            	{
                	// Gives the file's age: with a current time of 1,000,000 and a timestamp of
                	// 400,000 the age is 600,000 ms, inside the 24-hour default, so FRESH; a
                	// timestamp later than now gives a negative age and STALE.
                	long lastModifiedMillis = currentTimeMillis - loader.timestamp;
                    
                    if ((maxAgeMillis <= 0L) || ((lastModifiedMillis >= 0) && (lastModifiedMillis <= maxAgeMillis)))
                    {
		                result = loader.getPlaylist(this);
		                
		                setStatus(PlaylistStatus.FRESH);
		                
		                // AudioService is told only about fresh playlists; stale ones are never
		                // handed on.
		                AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.STALE);
                    }
            	}
            	else if (loader.hasFailed())
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            }
            catch (FileNotFoundException fnfe)
            {
            	// Caught before IOException, which it extends, so a missing file gets its own
            	// NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
         
        return result;
    }
    
    /**
     * Writes the playlist through a new loader that wraps it and is kept in the field where
     * onDestroy can see it. Success sets SAVED and broadcasts the filename; rejected input or an
     * IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    success = true;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        
        if (success)
        {
        	setStatus(PlaylistStatus.SAVED);
        	
        	Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
        else
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a component that reads the status after getting the matching
     * broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null; every
     * caller sets the status first so the broadcast carries the reason.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
    	Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
}
