/*
 * Runs playlist requests (load, expand, save and cancel) as an IntentService and reports each
 * outcome through local broadcasts. Load, expand and save are queued and handled one at a time on
 * the worker thread by onHandleIntent, while cancel is acted on at once in onStartCommand on the
 * main thread, which is why the flag, loader, expander and status fields are volatile. Every step
 * writes its status both to a field and to shared preferences, so the static getStatus, isLoading,
 * isSaving and isExpanding helpers can read progress without a service instance. The static
 * currentPlaylist is what expand and save work on; a successful load or expand replaces it, and
 * setCurrentPlaylist can set it from outside.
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

public class Radio168729_PlaylistManager extends IntentService
{
	// actions
	private static final String			ACTION_LOAD							= getActionPrefix()
																					+ "action.LOAD";
	private static final String			ACTION_EXPAND						= getActionPrefix()
																					+ "action.EXPAND";
	private static final String			ACTION_SAVE							= getActionPrefix()
																					+ "action.SAVE";
	private static final String			ACTION_CANCEL						= getActionPrefix()
																					+ "action.CANCEL";

	// broadcast actions
	private static final String			BROADCAST_PLAYLIST_LOADED			= getActionPrefix()
																					+ "broadcast.PLAYLIST_LOADED";
	private static final String			BROADCAST_PLAYLIST_NOT_LOADED		= getActionPrefix()
																					+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String			BROADCAST_PLAYLIST_EXPANDED			= getActionPrefix()
																					+ "broadcast.PLAYLIST_EXPANDED";
	private static final String			BROADCAST_PLAYLIST_SAVED			= getActionPrefix()
																					+ "broadcast.PLAYLIST_SAVED";
	private static final String			BROADCAST_ERROR						= getActionPrefix()
																					+ "broadcast.ERROR";

	// extras
	private static final String			EXTRA_FILENAME						= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.FILENAME";
	private static final String			EXTRA_MAX_AGE_MILLISECS				= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.MAX_AGE_MILLISECS";
	private static final String			EXTRA_FILES_RES_ID					= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.FILES_RES_ID";
	private static final String			EXTRA_TITLES_RES_ID					= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.TITLES_RES_ID";
	private static final String			EXTRA_DESCRIPTIONS_RES_ID			= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.DESCRIPTIONS_RES_ID";
	private static final String			EXTRA_TRACK_TYPES_RES_ID			= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.TRACK_TYPES_RES_ID";
	private static final String			EXTRA_SAVE_AFTER_EXPANDING			= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.SAVE_AFTER_EXPANDING";
	private static final String			EXTRA_PLAYLIST_ID					= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.PLAYLIST_ID";
	private static final String			EXTRA_STATUS						= "com.renmelin.popularacudedicatii.PlaylistManager."
																					+ "extra.STATUS";

	// preferences
	private static final String			PREF_NAME							= "com.renmelin.popularacudedicatii.Radio168729.PlaylistManager";
	private static final String			PREF_STATUS							= "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent.
	 * Nothing resets it, so after one cancel it stays true for the life of this instance.
	 */
	private volatile boolean			cancelled							= false;

	/**
	 * Kept in fields so that a cancel request or onDestroy, on another thread, can reach the job
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander		expander;

	/**
	 * Static, so it outlives each service instance between requests; expand and save read it, and
	 * a successful load or expand replaces it.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * In-memory copy of the status; broadcastError and the not-loaded broadcast put its name in
	 * their extras.
	 */
	private volatile PlaylistStatus		status								= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager	broadcastManager;

	public Radio168729_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio168729_PlaylistManager");
	}

	// builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio168729_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the age check is
		// skipped and the one-day default from onHandleIntent does not apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file, hits an I/O error or finds
	 * the file stale. Each of these cases except cancel records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// The clock is read before loading, so age is measured from the moment the load began.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// stop if loading was cancelled or failed
			if (loader.isCancelled() || loader.hasFailed())
			{
				// A cancelled load returns null without setting a status; onHandleIntent then sees
				// loader.isCancelled() and records CANCELLED_LOADING.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long loadedTime = loader.timestamp;
			long age = currentTime - loadedTime;
			// Example: with the default 86400000 ms, a file stamped 90000000 ms before currentTime
			// is STALE. A stamp later than currentTime gives a negative age and is STALE as well.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService gets the playlist before onHandleIntent makes it current and broadcasts
			// it.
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

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the name last
	 * committed by setStatus, turned back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// Mode 0 is MODE_PRIVATE, the same file and mode that setStatus writes.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREF_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			ret = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	public static String getActionPrefix()
	{
		return "com.renmelin.popularacudedicatii.Radio168729.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it. On success it sets SAVED and broadcasts
	 * the filename; a null playlist, a null or empty filename, or an IOException all lead to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel request reach this save, while onDestroy
			// leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error status and error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit(), which writes synchronously, so a getStatus call made right after this one
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes with every error broadcast so receivers can tell which step failed;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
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

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled, because every path in onHandleIntent may
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if it's currently saving, do not stop it!
		if (status != PlaylistStatus.SAVING)
		{
			// A pending or running load is stopped by setting its state to CANCELLED directly.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is, including during a save.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so callers see it at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			// With no usable filename the request ends as ERROR_LOADING, and no load is attempted.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel is detected here from the flag, from the loader, or from an expander left
			// over from an earlier expand in this instance.
			if (cancelled
					|| ((loader != null && loader.isCancelled()) || (expander != null && expander
							.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// On success the playlist becomes current before the LOADED broadcast. On failure the
			// NOT_LOADED broadcast carries the STALE, NOT_FOUND or ERROR_LOADING status that
			// loadPlaylist set.
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// The expanded playlist keeps the current playlist's id, title and metadata, and takes
			// its tracks from four string-array resources named by the extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist thePlaylist = getCurrentPlaylist();

			if (thePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;
			String unexpandedPlaylistId = thePlaylist.id;
			Resources resources = null;

			// These ids default to 0 when absent; getStringArray throws
			// Resources.NotFoundException for an id that does not name a string array.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// saving defaults to false, it has to be requested explicitly
			boolean saveAfterExpansion = false;
			if (!"".equals(saveFilename))
			{
				saveAfterExpansion = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpansion);
			}

			// A cancel that arrived before expansion started ends the request without building
			// anything.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, thePlaylist.id);
				return;
			}
			else if (thePlaylist != null)
			{
				resources = getResources();
				if (resources != null)
				{
					// create the expander
					expander = new Playlist.PlaylistExpander(thePlaylist.id,
							thePlaylist.title);
					if (expander != null)
					{
						// get the resources
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// set the meta data
						expander.creator = thePlaylist.creator;
						expander.info = thePlaylist.info;
						expander.annotation = thePlaylist.annotation;
						expander.image = thePlaylist.image;

						// expand the playlist
						expandedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// stop if the expander was cancelled
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}

			// On success the status becomes EXPANDED, AudioService is told, the playlist becomes
			// current and is broadcast, and only then is it saved if requested. Saving moves the
			// status on to SAVING and then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is handed to AudioService before it replaces the current
				// playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(Radio168729_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpansion)
				{
					savePlaylist(expandedPlaylist, saveFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current; savePlaylist turns a null playlist or a missing
			// filename into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is being handled. The cancel intent is still passed to super, queued, and then
	 * ignored by onHandleIntent. stopSelf asks the system to stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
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

				stopSelf();
			}
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
}
