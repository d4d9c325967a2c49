/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus persisted in SharedPreferences, and reports outcomes
 * through local broadcasts that carry filename, playlist id or status extras. The static
 * lastPlaylist links the steps: a successful LOAD or EXPAND stores its result there, and EXPAND
 * and SAVE read from it, so one of those (or setLastPlaylist) must run first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, setting flags and cancelling the current loader
 * or expander, which the worker checks once a step returns. Other components read progress through
 * the static readStatus-based helpers.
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

public class Radio168768_PlaylistManager extends IntentService
{
  // Actions this IntentService can perform
  public static final String ACTION_LOAD		= "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.LOAD",
                             ACTION_EXPAND	= "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.EXPAND",
                             ACTION_CANCEL	= "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.CANCEL",
                             ACTION_SAVE		= "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.SAVE",
                             PREFERENCES_EXTRA_PREFIX = "com.renmelin.popularacudedicatii.Radio168768";

  // Broadcast Intent actions
  public static final String BROADCAST_PLAYLIST_LOADED = "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_LOADED",
                             BROADCAST_PLAYLIST_NOT_LOADED = "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                             BROADCAST_PLAYLIST_EXPANDED = "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                             BROADCAST_PLAYLIST_SAVED = "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_SAVED",
                             BROADCAST_ERROR = 				"com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.ERROR";

  // Intent extras.
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             EXTRA_FILENAME = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                             EXTRA_FILES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID",
                             EXTRA_TITLES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID",
                             EXTRA_DESCRIPTIONS_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             EXTRA_TRACK_TYPES_RES_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             EXTRA_SAVE_AFTER_EXPANDING = "com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                             EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS",
                             EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.PlaylistManager.extra.PLAYLIST_ID";

  // Saved status enum name.
  private static final String STATUS_NAME = "STATUS";

  /**
   * Shared by every instance of the service in the process. It is replaced after a successful load
   * or expand and read by EXPAND and SAVE; while it is null those fail with ERROR_EXPANDING or
   * ERROR_SAVING.
   */
  private static Playlist lastPlaylist;
  /**
   * In-memory copy of the last value passed to setStatus, sent by name in error and not-loaded
   * broadcasts. It is volatile because onDestroy reads it on the main thread while onHandleIntent
   * writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander of the current request, kept in fields so onStartCommand and onDestroy on
   * the main thread can cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast path finds
   * it set.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;


  public Radio168768_PlaylistManager()
  {
    super("Radio168768_PlaylistManager");
  }


  /**
   * Builds the explicit intent a caller passes to startService. The zero maximum age makes
   * loadPlaylist accept a file of any age, whereas a LOAD intent without that extra gets the
   * one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, final String filename)
  {
    Intent intent = new Intent(Radio168768_PlaylistManager.ACTION_LOAD, null, context, Radio168768_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Always load the file

    return intent;
  } // createLoadIntent()

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the file is young
   * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
   * LOADING when the loader reports failure without throwing.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Only use the file if it is not older than maxAgeMillis (0 or less: any age)
        long currentTimeMillis = System.currentTimeMillis();

        // The clock was read before this call, so time spent reading the file does not count
        // toward its age.
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long fileAgeMillis = currentTimeMillis - loader.timestamp;

          // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an age of
          // 90000000, which is over the limit, so the result is STALE. A timestamp in the future
          // gives a negative age and is rejected unless maxAgeMillis is 0 or less.
          if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis)))
          {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service receives only a playlist that passed the age check.
            AudioService.onPlaylistLoaded(result);
          } // if
          else
          {
            // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with STALE as its
            // status.
            setStatus(PlaylistStatus.STALE);
          } // else
        } // if
      } // try
      catch (FileNotFoundException e)
      {
        // This catch has to come before the IOException catch, since FileNotFoundException is a
        // subclass and the compiler rejects the reverse order.
        setStatus(PlaylistStatus.NOT_FOUND);
      } // catch
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // catch
    } // if

    return result;
  } // loadPlaylist()

  /**
   * Reads the same preferences file that setStatus writes, so any context can check progress. It
   * returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_EXTRA_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS_NAME))
    {
      String statusName = preferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());

      result = PlaylistStatus.valueOf(statusName);
    } // if

    return result;
  } // readStatus()

  /**
   * The result matches the start of every ACTION_ and BROADCAST_ constant above but not of the
   * EXTRA_ keys.
   */
  public static String getActionPrefix()
  {
    return PREFERENCES_EXTRA_PREFIX + ".PlaylistManager.";
  } // getActionPrefix()

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  } // getLastPlaylist()

  /**
   * Replaces the playlist that later EXPAND and SAVE requests act on.
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  } // setLastPlaylist()

  /**
   * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING plus an
   * error broadcast; an IOException from save takes the same path.
   */
  private void savePlaylist(Playlist playlist, final String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      // Setting SAVING before writing keeps onDestroy from cancelling this loader mid-write and
      // makes isSaving report true.
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;

      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        // Returning here skips the error status and broadcast at the end of the method.
        return;
      } // try
      catch (IOException e)
      {
        e.printStackTrace();
      } // catch
    } // if

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } // savePlaylist()

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  } // isExpanding()

  /**
   * Both isLoading and isSaving count EXPANDING as busy, so during an expansion both return true.
   * All three helpers read the persisted status, not this instance's field.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  } // isLoading()

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  } // isSaving()

  /**
   * commit writes synchronously, so a readStatus call from another component right after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences(PREFERENCES_EXTRA_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(STATUS_NAME, newStatus.name());
        editor.commit();
      } // if
    } // if
  } // setStatus()

  /**
   * The status extra carries the current status, so callers set it first; this is how receivers
   * tell CANCELLED_LOADING, ERROR_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING and ERROR_SAVING
   * apart. The filename and id extras are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  } // broadcastError()

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  } // onCreate()

  @Override
  public void onDestroy()
  {
    // A loader is left alone while SAVING so that a save in progress can finish; otherwise running
    // or pending work is signalled to stop.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    } // if

    super.onDestroy();
  } // onDestroy()

  // Called whenever the disk file needs to be loaded, saved or when an expanding action is queued.
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService delivers queued intents here one by one on its worker thread, in the order
    // they were started.
    if (intent != null)
    {
      final String action = intent.getAction();
      Playlist playlist;

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day

        if ((filename != null) && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked only after loadPlaylist returns, so a load that finished still
          // reports CANCELLED_LOADING if a cancel arrived meanwhile.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } // if
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so receivers calling getLastPlaylist get this
              // playlist.
              lastPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            } // if
          } // if
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the miss to receivers: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader failed without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } // else
        } // if
        else
        {
          // A null or empty filename reaches this branch without touching the disk.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } // else
      } // if
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Local snapshot, so a setLastPlaylist call during expansion does not change which
        // playlist is expanded.
        final Playlist currentPlaylist = lastPlaylist;

        if (currentPlaylist != null)
        {
          final String playlistId = currentPlaylist.id;
          // Missing extras default to 0, which is not a valid resource id, so getStringArray below
          // would throw; callers supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel already received ends the request before any expander is built.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            playlist = null;
            return;
          } // if
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the current playlist's id and title; creator, info,
              // annotation and image are copied next.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId),
                         descriptions = resources.getStringArray(descriptionsResId), trackTypes = resources.getStringArray(trackTypesResId);

                // Copy the playlist's properties to the expander
                expander.creator = currentPlaylist.creator;
                expander.info = currentPlaylist.info;
                expander.annotation = currentPlaylist.annotation;
                expander.image = currentPlaylist.image;

                playlist = (expander.addTracks(files, titles, descriptions, trackTypes)).build();

                // Don't update the AudioService playlist until the playlist has been expanded.
              } // if
              else
                playlist = null;
            } // if
            else
              playlist = null;
          } // else if
          else
            playlist = null;

          // A cancel from the main thread during addTracks or build is seen here and wins over a
          // built playlist.
          if ((expander != null) && expander.isCancelled()) // Expanding was cancelled: broadcast an error message
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } // if
          else if (playlist != null)
          {
            // When saveAfterExpanding is set, savePlaylist then moves the status on to SAVING and
            // SAVED or ERROR_SAVING, so the persisted status ends up showing the save outcome.
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service receives the expanded playlist, which also becomes lastPlaylist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces lastPlaylist, so a later SAVE writes the expanded
              // version.
              lastPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            } // if

            // The save runs on this same worker thread, after the expanded broadcast has been
            // sent.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          } // else
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } // else
        } // if
        else
        {
          // No playlist has been loaded or set yet, so the error broadcast carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // else
      } // else if
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null filename extra or a null lastPlaylist ends in ERROR_SAVING.
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } // else if
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand()
      } // else if
    } // if


  } // onHandleIntent()

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL reaches the
   * running request instead of waiting behind it. The intent still goes to super and is queued,
   * where onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // If no action is specified, the intent gets created with null action.
    if( (intent != null) && ACTION_CANCEL.equals( intent.getAction() ) )
    {
      // Read by onHandleIntent after a load and before an expansion.
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Asks the service to stop; onDestroy then repeats the cancel checks.
      stopSelf();
    }

    return super.onStartCommand( intent, flags, startId );
  }
} // class Radio168768_PlaylistManager
