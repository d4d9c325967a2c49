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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 * </p>
 * <p>
 * The actual implementation of the functions follows in the private helper methods.
 * </p>
 * 
 * @see Playlist.PlaylistLoader
 */
public class Radio168741_PlaylistManager extends IntentService
{
   /**
    * Mirrors the last value written to shared preferences; it is volatile because onStartCommand
    * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status        = PlaylistStatus.UNKNOWN;
   /**
    * Set on the main thread by ACTION_CANCEL and read by the worker thread, so a cancel arriving
    * mid-load is seen after loadPlaylist returns. It is never reset to false.
    */
   private volatile boolean cancelRequested;
   /**
    * Replaced by every load and save, so a cancel or destroy only reaches the most recent loader.
    */
   private volatile Playlist.PlaylistLoader    fileTask;
   private volatile Playlist.PlaylistExpander  expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so the playlist outlives the service instance, which an IntentService stops after
    * each queue drains. EXPAND and SAVE work on whatever this holds.
    */
   private static Playlist   lastPlaylist;
   private static final String           ACTION_PREFIX  = "com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.";

   /**
    * The action for an intent that tells the service to load a {@link Playlist} from a file.
    */
   public static final String            ACTION_LOAD              = ACTION_PREFIX + "action.LOAD";

   /**
    * The action for an intent that tells the service to expand the last playlist with the tracks
    * described by string array resources.
    * The intent must have the
    * {@link Radio168741_PlaylistManager#EXTRA_FILES_RES_ID},
    * {@link Radio168741_PlaylistManager#EXTRA_TITLES_RES_ID},
    * {@link Radio168741_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID}
    * and {@link Radio168741_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID} extras set with the appropriate values.
    * If {@link Radio168741_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded playlist is
    * saved to the file named in {@link Radio168741_PlaylistManager#EXTRA_FILENAME}.
    */
   public static final String            ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND";

   /**
    * The action for an intent that tells the service to save the playlist currently held in memory
    * to a file.
    */
   public static final String            ACTION_SAVE              = ACTION_PREFIX + "action.SAVE";

   /**
    * The action for an intent that tells the service to cancel any action it is currently doing.
    */
   public static final String            ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";

   /**
    * The action for an intent that is broadcast by the service as soon as it has loaded a playlist
    * file.
    */
   public static final String            BROADCAST_PLAYLIST_LOADED           = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   /**
    * The action for an intent that is broadcast by the service when a playlist could not be loaded,
    * for instance because the stored file is older than the maximum age passed by the caller (see
    * {@link Radio168741_PlaylistManager#ACTION_LOAD}).
    */
   public static final String            BROADCAST_PLAYLIST_NOT_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   /**
    * The action for an intent that is broadcast by the service as soon as it has finished
    * expanding a playlist.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   /**
    * The action for an intent that is broadcast by the service as soon as it has finished saving a
    * Playlist object to a file.
    */
   public static final String            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   /**
    * The action of an intent broadcast when there's been an error during any of the stages this service goes through.
    */
   public static final String            BROADCAST_ERROR          = ACTION_PREFIX + "broadcast.ERROR";

   /**
    * The name of the extra used to tell what file name will be used when {@link Radio168741_PlaylistManager#ACTION_LOAD},
    * {@link Radio168741_PlaylistManager#ACTION_EXPAND} or {@link Radio168741_PlaylistManager#ACTION_SAVE} are issued.
    */
   public static final String            EXTRA_FILENAME           = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME";

   /**
    * The name of the extra used to tell the maximum age in milliseconds a file loaded via
    * {@link Radio168741_PlaylistManager#ACTION_LOAD} can have to be considered fresh. Defaults to one
    * day; a value of zero or less disables the check.
    */
   public static final String            EXTRA_MAX_AGE_MILLISECS  = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * An extra that stores status information (stored in string format).
    */
   public static final String            EXTRA_STATUS             = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";

   /**
    * An extra that stores the ID of the playlist a broadcast refers to.
    */
   public static final String            EXTRA_PLAYLIST_ID        = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * The extra name used to set the resource ID of a string array which stores the paths of the
    * individual files that can be played back, in the same order as the titles, descriptions and
    * track types.
    */
   public static final String EXTRA_FILES_RES_ID        = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID";

   /**
    * The extra name used to set the resource ID of a string array which stores the titles of the
    * individual tracks, in the same order as the files, descriptions and track types.
    */
   public static final String EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID";

   /**
    * The extra name used to set the resource ID of a string array which stores the descriptions of
    * the individual tracks, in the same order as the files, titles and track types.
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /**
    * The extra name used to set the resource ID of a string array which stores the track types of
    * the individual tracks, in the same order as the files, descriptions and titles.
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Boolean extra telling whether the expanded playlist should be saved afterwards.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Creates a playlist loading Intent, specifying a file name. The maximum age is set to zero, so
    * the file is loaded whatever its age.
    * 
    * @param context The Context from which the intent will be called, usually an Activity. May not be
    * <code>null</code>.
    * @param filename The file name of the playlist to load. May be <code>null</code> or empty, in
    * which case loading fails.
    * @return The intent
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent loadIntent = new Intent(ACTION_LOAD,
                                           null,
                                           context,
                                           Radio168741_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      // A value of zero turns off the freshness check in loadPlaylist, so a file of any age is
      // accepted.
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }
   
   /**
    * Returns null when loading is cancelled or stopped, when the file is stale, missing or
    * unreadable; every case except cancel or stop also sets a status that the caller puts into the
    * NOT_LOADED broadcast.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      Playlist playlist = null;
      if ((fileTask = new Playlist.PlaylistLoader()) != null)
      {
         try
         {
            long startLoad = System.currentTimeMillis();
            // Runs on the worker thread, and ACTION_CANCEL can flip the loader's state while this
            // call is in progress.
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.hasFailed())
            {
               // A failure sets ERROR_LOADING; on cancel, onHandleIntent sees the cancel flag and
               // sets CANCELLED_LOADING.
               if (!fileTask.isCancelled())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }
            // The age is measured from when the load started, not from when it finished. For
            // example, a start of 100000 and lastModified of 40000 gives 60000 ms, which is stale
            // against a maxAge of 30000.
            final long millisecs = startLoad - fileTask.timestamp;
            // A negative age, meaning the file is dated in the future, also counts as stale while
            // the check is enabled.
            if ((maxAgeMillis > 0) && ((millisecs < 0) || (millisecs > maxAgeMillis)))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Notifies AudioService before onHandleIntent broadcasts PLAYLIST_LOADED and stores
            // lastPlaylist.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Returns the current status of the playlist manager service, as saved in shared preferences.
    * 
    * @param context Any context, can't be <code>null</code>.
    * @return The status of the PlaylistManager service.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This preference file name must stay identical to the one in setStatus, or readers will
      // always see UNKNOWN.
      final SharedPreferences pref = context.getSharedPreferences("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager", Context.MODE_PRIVATE);
      if (pref != null)
      {
         if (pref.contains("STATUS"))
         {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   /**
    * Returns the common prefix of the actions used by this service.
    *
    * @return The common prefix
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Creates an {@link Radio168741_PlaylistManager} Service, name is used mostly for debugging.
    */
   public Radio168741_PlaylistManager()
   {
      super("Radio168741_PlaylistManager");
   }

   /**
    * Needs to instantiate a local broadcast manager.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Needed before any broadcast; every handler calls broadcastManager, so it must be set in
      // onCreate rather than lazily.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   /**
    * Saves a playlist to a file and broadcasts {@link Radio168741_PlaylistManager#BROADCAST_PLAYLIST_SAVED},
    * or an error broadcast if the playlist or file name is missing or writing fails.
    */
   private void savePlaylist(Playlist playlist, final String filename)
   {
      // An empty or null file name is rejected before any loader is created, and reported as
      // ERROR_SAVING with the file name as given.
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      if ((fileTask = new Playlist.PlaylistLoader(playlist)) != null)
      {
         try
         {
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
            // Returns early so the error path below runs only when the save threw.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      // Reached only when save threw an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void setStatus(PlaylistStatus status)
   {
      // The field is set before the preferences write, so broadcastError, which reads the field,
      // sees the new value even if the write is skipped.
      this.status = status;
      final SharedPreferences pref = getSharedPreferences("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager", Context.MODE_PRIVATE);
      if (pref != null)
      {
         final SharedPreferences.Editor edit = pref.edit();
         if (edit != null)
         {
            edit.putString("STATUS", status.name());
            // commit writes synchronously, so other components calling getStatus right after see
            // the new value; apply would not guarantee that.
            edit.commit();
         }
       }
   }
   
   private void broadcastError(String filename, String playlistId)
   {
      final Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends whatever status was last set, so callers must call setStatus before broadcastError.
      localIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         localIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(localIntent);
   }
   
   /**
    * Convenience method for calling code to retrieve the last loaded or expanded playlist.
    * 
    * @return The last playlist saved in this service's behalf. May return <code>null</code> if there
    * was no previous playlist.
    */
   static Playlist getLastPlaylist()
   {
      return lastPlaylist;
   }

   /**
    * Convenience method for checking for whether the current playlist is being expanded.
    * 
    * @param context The context calling this method.
    * @return <code>true</code> if expanding is going on, <code>false</code> otherwise.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Convenience method for checking whether the playlist is being loaded or expanded.
    * 
    * @param context The context asking.
    * @return <code>true</code> if loading or expanding is going on, <code>false</code> otherwise.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Convenience method for checking whether the playlist is being saved or expanded.
    * 
    * @param context The context asking.
    * @return <code>true</code> if saving or expanding is going on, <code>false</code> otherwise.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Stores the last playlist so it can be later retrieved, expanded or saved.
    *
    * @param lastPlaylist The last loaded playlist.
    */
   static void setLastPlaylist(Playlist lastPlaylist)
   {
      Radio168741_PlaylistManager.lastPlaylist = lastPlaylist;
   }

   /**
    * On {@link Radio168741_PlaylistManager#ACTION_CANCEL}, flags the service as cancelled, cancels the
    * service's {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander} if any, and stops
    * the service.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Runs on the main thread, outside the IntentService queue, so it can interrupt work
            // that is already running. Queued CANCEL intents reach onHandleIntent too, where they
            // do nothing.
            cancelRequested = true;
            if (fileTask != null)
               fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // stopSelf ends the service once the current work returns; onDestroy then cancels any
            // loader or expander still pending.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Handles actions for:
    * <ul>
    * <li>{@link Radio168741_PlaylistManager#ACTION_LOAD}: loads the playlist from the named file and
    * broadcasts whether it was loaded;</li>
    * <li>{@link Radio168741_PlaylistManager#ACTION_EXPAND}: expands the last playlist and optionally saves it.</li>
    * <li>{@link Radio168741_PlaylistManager#ACTION_SAVE}: writes the playlist stored in
    * {@link Radio168741_PlaylistManager#lastPlaylist} to the file whose name is specified in the action
    * call.</li>
    * <li>{@link Radio168741_PlaylistManager#ACTION_CANCEL}: handled in {@link #onStartCommand(Intent, int, int)}</li>
    * </ul>
    * At the end of each execution, a broadcast message will be fired.
    * <p>
    * This is actually only a dispatcher for the internal helper methods, which perform the actual
    * work and do the error checking.
    * </p>
    */
	@Override
	protected void onHandleIntent(Intent intent)
   {
	   if (intent != null)
      {
			final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) // load
			{
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms, which is one day, when the extra is absent;
            // createLoadIntent always sends 0, which disables the check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load because the cancel can arrive while loadPlaylist is blocked.
            // It overrides any status loadPlaylist set.
            if (cancelRequested || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if (playlist != null)
            {
               final Intent localIntent = new Intent();
               localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before broadcasting, so receivers that call getLastPlaylist see the new
               // playlist.
               lastPlaylist = playlist;
               localIntent.putExtra(EXTRA_FILENAME, filename);
               localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(localIntent);
            }
            else
            {
               final Intent localIntent = new Intent();
               localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries why the load failed, either STALE, NOT_FOUND or ERROR_LOADING, as set by
               // loadPlaylist.
               localIntent.putExtra(EXTRA_STATUS, status.name());
               localIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(localIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action)) // expand
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy is taken so a concurrent setLastPlaylist cannot swap the playlist
            // partway through the expansion.
            final Playlist playlist = lastPlaylist;
            String playlistId = null;
            if (playlist != null)
            {
               playlistId = playlist.id;
               final Resources resources = getResources();
               String[] files, titles, descriptions, trackTypes;
               boolean saveAfterExpansion = false;
               // A missing extra gives 0, and getStringArray(0) throws
               // Resources.NotFoundException.
               final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this test, and savePlaylist later rejects it with
               // ERROR_SAVING.
               if (("".equals(filename)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                  saveAfterExpansion = false;
               else
                  saveAfterExpansion = true;
               Playlist playlistCopy = null;
               if (cancelRequested)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  playlistCopy = null;
                  return;
               }
               else if (playlist != null && resources != null)
               {
                  // The copy keeps the original id and name; only the tracks come from the
                  // resource arrays.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (expander != null)
                  {
                     files = resources.getStringArray(filesId);
                     titles = resources.getStringArray(titlesId);
                     descriptions = resources.getStringArray(descriptionsId);
                     trackTypes = resources.getStringArray(trackTypesId);
                     expander.author = playlist.author;
                     expander.genre = playlist.genre;
                     expander.description = playlist.description;
                     expander.artwork = playlist.artwork;
                     // The four arrays are matched by position, so they must be in the same order.
                     playlistCopy = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
               // Checked after building, since ACTION_CANCEL may have cancelled the expander while
               // addTracks ran.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlistCopy != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is passed the expanded copy.
                  AudioService.onPlaylistExpanded(playlistCopy);
                  if (playlistCopy != null)
                  {
                     final Intent localIntent = new Intent();
                     localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded copy replaces lastPlaylist, so later SAVE or EXPAND actions
                     // act on it.
                     lastPlaylist = playlistCopy;
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
                     broadcastManager.sendBroadcast(localIntent);
                  }
                  if (saveAfterExpansion)
                  {
                     // Runs synchronously, so the SAVED or error broadcast follows the EXPANDED
                     // broadcast.
                     savePlaylist(playlistCopy, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else // playlist == null
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist may overwrite this with ERROR_SAVING if the playlist or file name is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand.
         }
		}
	}
   
   /**
    * Called when the service gets destroyed. Cancels the loader and the expander if they are still
    * working; the loader is left alone while a playlist is being saved.
    */
   @Override
   public void onDestroy()
   {
      // Saves are never interrupted, so a partially written file is not left behind.
      if (status != PlaylistStatus.SAVING)
      {
         if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
         {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      } // don't interrupt a playlist save, wait till it finishes.
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
}
