/*
 * Runs the screen for one radio playlist. It binds to AudioService for playback and sends play,
 * pause, stop, next and previous to it as intents. It asks Radio168737_PlaylistManager to load,
 * expand and save the playlist, and the results come back as local broadcasts. Two receivers
 * redraw the title, time and buttons from those broadcasts. The fields playlist and audioService
 * are shared by almost every method and are often null, so nearly every path checks them. onCreate
 * builds or requests the playlist, onStart binds and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them.
 */
package com.renmelin.popularacudedicatii;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio168737 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker is shared by every instance of this activity. It is used only by
	 * isParentReachable, with the argument "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no label has been chosen yet. onCreate replaces it with StationLabels.getDefaultId,
	 * and both share paths use the resulting label as their fallback text.
	 */
	int appLabelResId = -1;

	/**
	 * A single Toast is reused, so quick repeated mode changes replace the text on screen instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * This is the starting tint for the control bar's buttons and text. applyToolbarTheme
	 * overwrites it when a swatch text color or a toolbar-theme text color is available.
	 */
	private int toolbarTextColor = -536870913;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind that is
	 * already in flight, so onStart does not issue a second bindService. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * shareEnabled gates the Share entry in the row context menu, and shareMenuEnabled gates the
	 * Share action in the toolbar. Nothing in this class changes either flag.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Each progressBlinker tick flips this flag, and the time view follows it, so the time text
	 * flashes while playback is paused.
	 */
	private boolean progressVisible = false;

	/**
	 * The handler is created with the activity, on the thread that builds the activity, so the
	 * dialog work posted by the lookup listeners runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means no track was requested. On a fresh launch it takes the AutoPlayTrack intent extra.
	 * It is used once and reset to -1 by setupRecyclerAdapter or onServiceConnected, whichever can
	 * start playback first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * bind completes, which is why every control path checks it first.
	 */
	private AudioService audioService;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
	 * in the instance state so the title survives re-creation.
	 */
	private String statusText;
	/**
	 * The seek bar is looked up only in the Stopped branch of AudioServiceReceiver and is cleared
	 * in onStop. Until it is found, position updates change only the time text.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * showingTrackInfo and the trackInfo strings are the content of the track-info dialog. They
	 * are saved and restored so the dialog can be refilled after the activity is re-created.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog runs and is
	 * saved as a parcelable, so onCreate can tell that a lookup was cut short.
	 */
	AudioItem pendingTrackInfoItem;
	volatile String lastBadHtml;
	/**
	 * The lookup that is running now. onDestroy cancels it, and so does cancelling the progress
	 * dialog.
	 */
	TrackInfoTask trackInfoTask;

	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager service. In that case
	 * loading, saving and refreshing all go through that service instead of building the playlist
	 * directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It lets the first
	 * playlist that is ready start playing track 0, once.
	 */
	private boolean startPlaybackOnLoad;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only when the menu was built with needRefresh set. refreshInProgress remembers a
	 * progress request made before the menu existed, and onCreateOptionsMenu shows it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefresh;

	@Override
	public void onClick(View v)
	{
		// A null view is ignored instead of failing on getId.
		if (v == null)
		{
			return;
		}

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is first given this activity's playlist so that the play intent acts
				// on this list, at its current index or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;

				// The intent names the service class explicitly and uses the action string the
				// service supplies. startService delivers it even though the activity is bound.
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

				startService(serviceIntent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

		}
		else if (id == R.id.prev)
		{
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the local cursor moves and the list is redrawn to show the new
			// selection, and nothing plays.
			if (isPlayingThisPlaylist() == true)
			{
				final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service advances when it owns this list, and otherwise
			// the playlist advances locally in MANUAL mode and the list is redrawn.
			if (isPlayingThisPlaylist() == true)
			{
				final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Only SEQUENTIAL counts as off, so any other saved or playlist mode turns shuffle off
			// on the next press.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press moves from the playlist's current repeat mode to the next one.
			final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A press while the mode is OFF sets ONE_TRACK, the next sets ALL_TRACKS, and the one
			// after returns to OFF. A missing playlist or mode starts the cycle from OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are dropped before playTrackAt can
		// change the current index.
		if (pos < 0)
		{
			return;
		}

		playTrackAt(pos);
	}

	/**
	 * Applies the mode to the service, the local playlist and the REPEAT_MODE preference. A null
	 * or empty message gives a silent change, which is what the options menu uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null)
		{
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference synchronously, so the mode is on disk before the
				// toast appears.
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and also on whatever playlist the service holds,
	 * even if that is another list. Then it saves the mode under PLAYLIST_MODE, where
	 * getPlaybackMode reads it first.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist curList = null;
		if (audioService != null)
		{
			curList = audioService.getPlaylist();
		}
		if (curList != null)
		{
			curList.shuffleMode = shuffleMode;
		}
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null)
		{
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the caller reports playing and the service's list is this one. In
		// every other case Play shows, including when another list is playing.
		boolean showPause = false;
		if (playing && (isPlayingThisPlaylist() == true))
		{
			showPause = true;
		}

		// Both buttons are looked up lazily and cached, so this also works before onCreate has
		// wired them.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds share text from the item's tags. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)", followed by a space and the uri when the uri is shareable.
	 * With no title, the uri alone is used.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			final String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				result = title;

				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);

				if (haveAlbum || haveArtist || haveYear)
				{
					// The parentheses are added only when at least one of album, artist or year is
					// non-empty. Inside them the parts that exist are joined with ", " in album,
					// artist, year order.
					result += " (";

					if (haveAlbum)
					{
						result += album;

						if (haveArtist == true)
						{
							result += ", " + artist;
						}

						if (haveYear == true)
						{
							result += ", " + year;
						}
					}
					else if (haveArtist == true)
					{
						result += artist;

						if (haveYear == true)
						{
							result += ", " + year;
						}
					}
					else if (haveYear == true)
					{
						result += year;
					}

					result += ")";
				}

				if (item.hasShareableUri())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					result = item.uri;
				}
			}
		}

		// Even an empty result is wrapped in the listening_to string, so a null item gives that
		// string with an empty argument.
		return getString(R.string.listening_to, result);
	}

	private boolean isDifferentHtml(String html)
	{
		// Returns true only for a non-null uri that differs from lastBadHtml. A null uri gives
		// false, so for a live stream onPrepareDialog then skips the network query and shows empty
		// stats.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Called by ResolvedTrackListener and by onPrepareDialog when a query is skipped. The task and
	 * item are dropped at once, and the dialog work is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// for it rebuilds it and reruns onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String status = "";
					// The check is by identity against ListenerStats.empty(). The object passed
					// for a skipped query or a failed one therefore shows just the item title,
					// with no status section.
					if ((stats != null) && (stats != ListenerStats.empty()))
					{
						String separator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0)
						{
							// Example: title "Radio X" with song "Foo" gives "Radio X", two line
							// separators, then "Foo".
							trackInfoTitle =
									item.title + separator + separator + stats.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Builds the status section: online or offline from status != 0, then
						// current and unique listeners, peak, max and bitrate, each on its own
						// line.
						status += getString((stats.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator + getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,
								stats.peakListeners) + separator + getString(R.string.metadata_max_listeners,
								stats.maxListeners) + separator + getString(R.string.metadata_bitrate,
								stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = status;
					// Streams have no tag fields, so these are blanked, and onPrepareDialog then
					// hides the artist, album and year rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top, not at the offset of an earlier one.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// views.
					showDialog(DIALOG_TRACK_INFO);

					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: its task and item are let go, as showTrackInfo does for stats.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Tags the file does not have are held as empty strings.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoArtist == null)
		{
			trackInfoArtist = "";
		}
		if (trackInfoAlbum == null)
		{
			trackInfoAlbum = "";
		}
		if (trackInfoYear == null)
		{
			trackInfoYear = "";
		}
	}

	/**
	 * New track info is shown from its top.
	 */
	void refreshTrackInfoDisplay()
	{
		trackInfoScrollY = 0;
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing. The first real message creates the shared toast,
		// and later ones reuse it.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// -1 means no swatch color came through. In that case the controls keep their layout
		// background, and only the text tint is still applied below.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchTextColor);
	}

	private void applyToolbarTheme(int swatchTextColor)
	{
		// With no swatch text color, the toolbar theme's primary text color is used when the theme
		// attribute resolves. If it does not resolve, the previous toolbarTextColor stays.
		if (swatchTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				swatchTextColor = toolbarTextColor = primaryTextColor;
			}
		}
		else
		{
			toolbarTextColor = swatchTextColor;
		}

		// The same tint goes on the play, pause and stop icons (SRC_IN keeps their shapes) and on
		// the title and time text.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView songTitle = (TextView) findViewById(R.id.track_title);
		if (songTitle != null)
		{
			songTitle.setTextColor(toolbarTextColor);
		}

		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(toolbarTextColor);
		}

		final ImageView button = (ImageView) findViewById(R.id.stop);
		if (button != null)
		{
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTimeText(String text)
	{
		// The time view is looked up lazily and cached, so calls made before the layout holds it
		// do nothing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int pos)
	{
		// The local index is set first so that the list shows the chosen row even when the service
		// is not connected and nothing plays.
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(pos);
		}
		// Nothing is sent when the adapter has no item at pos or the service is not bound yet.
		if ((item == null) || (audioService == null))
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE_STREAM;
		audioService.setAutoResume(false);

		final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		// Unlike the Play button, this intent carries only the track index and no player type
		// extra.
		serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", pos);

		startService(serviceIntent);

		// Clearing the cached view makes refreshPlaybackUi reread the now-playing text, because
		// that method sets the title only while trackTitleView is null.
		trackTitleView = null;

		// If the activity is not bound, it binds with the same intent and onServiceConnected
		// refreshes the screen. Otherwise it refreshes now.
		if (serviceBound == false)
		{
			serviceBinding = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists yet, so the text can still be saved
		// and restored.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// The intent uses the EXPAND action aimed at the playlist manager service. Its result
		// comes back as the PLAYLIST_EXPANDED or ERROR broadcast.
		final Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio168737_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio168737/radio_playlist_594675_389039_168737";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The built playlist is handed over through the manager's static holder rather than in the
		// intent, and that happens before startService is called.
		Radio168737_PlaylistManager.setCurrentPlaylist(expander.build());

		// The extras name the four track resource arrays, the JSON file to write, and a flag
		// asking the service to save after expanding.
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio168737_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio168737_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio168737_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio168737_track_types);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168737_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * maxAge is sent in milliseconds. onCreate passes 0 when a track-info dialog was open or
	 * pending, and otherwise 86,400,000 (24 hours), the same value onRestart uses. The reply
	 * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		final Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.action.LOAD",
				null, this, Radio168737_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168737_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.action.SAVE",
				null, this, Radio168737_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168737_playlist.json");
		// The current playlist goes into the static holder just before the SAVE action, so the
		// service acts on this exact list.
		Radio168737_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * row saved by savePlaylistState and makes a one-time decision on whether to start playback.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio168737));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The activity-private preferences hold the scroll row and track state. The shuffle and
		// repeat modes live in the separate file from getPlayerPreferences.
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			final int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service. Without them the flags stay set, so
		// onServiceConnected can try later.
		if ((playlist == null) || (audioService == null))
		{
			return;
		}

		// A requested track takes priority over startPlaybackOnLoad. Playback starts only if the
		// service is stopped, or paused on another list. Example: service paused on this same
		// list, so nothing plays and the paused session is kept.
		if (autoPlayTrack >= 0)
		{
			final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

			if ((audioService.isStopped() || (audioService.isPaused() && !isSameList)))
			{
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (startPlaybackOnLoad)
		{
			final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

			if ((audioService.isStopped() || (audioService.isPaused() && (!isSameList))))
			{
				playTrackAt(0);
			}
		}
		else
		{
			return;
		}

		// Reached after either branch, so the automatic start is tried at most once.
		startPlaybackOnLoad = false;
	}

	/**
	 * The result is the mode saved under PLAYLIST_MODE. When none is saved, it falls back to the
	 * playlist's or the player's shuffle mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		// The saved preference wins over the playlist. A saved name that is not a ShuffleMode
		// constant makes valueOf throw IllegalArgumentException.
		final String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}

			if (result == null)
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		// Loaded and expanded playlists always get OFF from here. The REPEAT_MODE preference
		// written by setRepeatMode is not read back in this class.
		return Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPlayerPreferences()
	{
		// This file holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate from the
		// activity-private file used for the scroll position.
		final String prefsFilename = "com.renmelin.popularacudedicatii.AudioActivity";

		return getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
	}

	private void savePlaylistState()
	{
		// Nothing is saved before the layout manager exists. When no row is fully visible,
		// RecyclerView.NO_POSITION is stored as 0.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				final SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Player state and current track are written only when a playlist exists.
						// The scroll row is written either way.
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False whenever either side is missing. Otherwise the playlist's own isSameAs decides
		// whether the service holds this list.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private void showRefreshProgress()
	{
		// With the menu item available, the spinner shows at once. Without it, refreshInProgress
		// records the request, and onCreateOptionsMenu replays it once the item exists. The flag
		// is also saved in the instance state.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the pending flag in every case, so a refresh that ended before the menu existed is
	 * not shown afterwards.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is bound and playing this list, so another list's
		// progress never appears here.
		if ((audioService == null) || (isPlayingThisPlaylist() == false))
		{
			return;
		}

		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getPosition();
			// A position of -1 shows "0:00". Otherwise TimeFormatter turns the position into text.
			setTimeText(((currentPosition != -1) ?
					TimeFormatter.format(currentPosition) : "0:00"));

			if (audioService.isPlaying() && (currentTimeView != null))
			{
				// While playing, progressUpdater is scheduled after 1000 ms on the time view, and
				// from then on it reschedules itself.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Runs about once per second. It updates the seek bar when one is cached and always updates
	 * the time text. It reschedules itself only while the service reports playing, so a pause or
	 * stop ends the chain.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						progressBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						// A position of -1 is passed to the seek bar unchanged, while the text
						// shows "0:00".
						progressBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared helper for this activity and the "material" value.
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		// Binds only if no binding exists or is in progress. The START action carries the stream
		// player type, and BIND_AUTO_CREATE creates the service if it is not running.
		super.onStart();

		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Listens for the service's state, now-playing text, position, track and error
			// broadcasts. They arrive through the same LocalBroadcastManager that onCreate
			// obtained.
			final IntentFilter audioFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
		// broadcasts. Each receiver is registered once per start and dropped in onStop.
		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter =
					new IntentFilter("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the service connects this returns early. onServiceConnected repeats the refresh.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and track state whenever the screen leaves the foreground.
		savePlaylistState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are re-synced. An EXPANDED status triggers a fresh expansion,
		// a SAVED status reloads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable == true)
		{
			AdManager.reset();

			final PlaylistStatus status = Radio168737_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is still saving or expanding, so an unfinished
		// result is not overwritten.
		if ((playlistExpandable == true) &&
				(Radio168737_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}

		// Unbinding only when bound avoids unbindService on a connection that never completed.
		// Both flags are reset so the next onStart binds again.
		if (serviceBound == true)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		progressBar = null;

		// Collapses the spinner and clears the pending flag, so a stopped screen does not show a
		// stale refresh.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// The running lookup is cancelled so its listener does not open dialogs on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}

		// The service reference is cleared before super.onDestroy. Any callback after that sees
		// null and does nothing.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending item means a lookup was running. onCreate uses it to force a reload with
		// maximum age 0.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog only while it is shown. Otherwise the key
		// is not written, and onCreate restores 0.
		if ((showingTrackInfo == true) && (trackInfoView != null))
		{
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh and expandability flags are kept so the menu and the load path behave the
		// same after re-creation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168737_activity_title);

		// The radio controls layout is inflated into the stub. If inflation returns null, the stub
		// is hidden.
		final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// a new one.
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler is not null-checked here, and later code (playTrackAt, the receivers)
		// relies on it existing.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1)
		{
			appLabelResId = StationLabels.getDefaultId(this);
		}

		boolean resumeRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a lookup was cut off. resumeRefresh then forces the
			// playlist load below to use maximum age 0.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				resumeRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the saved title back on screen, because the service may not have
				// reconnected yet.
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean launchedFromNotification = false;
		final Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honored only on a fresh launch. After re-creation it becomes -1, so
			// a rotation does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchedFromNotification =
					intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launch from a notification, or any re-creation, leaves startPlaybackOnLoad
		// false, so opening the screen does not restart playback.
		if ((savedInstanceState == null) && (launchedFromNotification == false))
		{
			startPlaybackOnLoad = true;
		}
		else
		{
			startPlaybackOnLoad = false;
		}

		// If the manager is idle, the playlist is either requested from it (when expandable) or
		// built straight from the resource arrays. If the manager is busy, the activity waits for
		// its broadcast.
		if (Radio168737_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio168737_track_types, R.array.Radio168737_track_files);

			if (playlistExpandable == true)
			{
				needRefresh = true;
				// Example: a fresh launch asks with 86,400,000 ms. A restored open dialog or
				// pending lookup asks with 0.
				requestPlaylistLoad((!showingTrackInfo && !resumeRefresh) ?
						86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio168737/radio_playlist_594675_389039_168737";

				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio168737_track_files, R.array.Radio168737_track_titles,
						R.array.Radio168737_track_descriptions, R.array.Radio168737_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				// The playlist is built synchronously here, so setupRecyclerAdapter can show it
				// and try auto-play at once.
				playlist = resourceExpander.build();

				setupRecyclerAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio168737_track_types, R.array.Radio168737_track_files);

				// Only on a fresh launch is expandability computed here. After re-creation, the
				// saved PlaylistIsExpandable and NeedRefreshAction values stand.
				needRefresh = playlistExpandable;
			}

			// Shows the spinner only when the busy manager is expanding, not when it is loading.
			if (Radio168737_PlaylistManager.isExpanding(this) == true)
			{
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only the track-info dialog and the progress dialog are handled here. Any other id goes
		// to the superclass.
		final Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both clear showingTrackInfo, so a closed dialog is
								// not restored after re-creation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task, drops the pending item and removes the
						// dialog, so a late result cannot open the info dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog. For the info dialog it refills the views, and
		// for the progress dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// The views are filled only while showingTrackInfo is set. Otherwise the dialog keeps
			// what it showed last time.
			if ((showingTrackInfo == true) && (trackInfoView != null))
			{
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, line and text are shown together when its value is
				// non-empty and hidden together otherwise. Artist, album, year, status and
				// description all follow this rule.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the new
						// text, which restores the saved offset or 0 for new info.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The lookup is chosen by item. A live stream asks for listener stats, an asset reads
			// tags from its file, and anything else reads tags from the uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live-stream uri equal to lastBadHtml skips the network query and goes
					// straight to showTrackInfo with empty stats.
					if (isDifferentHtml(item.uri) == true)
					{
						pendingTrackInfoItem = item;

						final ResolvedTrackListener listener = new ResolvedTrackListener(this, item);

						final StreamInfoTask task = new StreamInfoTask(listener);

						trackInfoTask = task;
						// The task reports back through ResolvedTrackListener, which calls
						// showTrackInfo.
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					final TrackInfoLoadedListener listener =
							new TrackInfoLoadedListener(this, item);

					if (item.isAsset())
					{
						final AssetMetadataTask task = new AssetMetadataTask(listener);

						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
							// or empty folder uses the uri alone.
							if ((folder != null) && ("".equals(folder) == false))
							{
								filename = folder + "/" + filename;
							}

							// If openFd throws IOException, the handler is used to show the item's
							// own title and description instead of tags.
							AssetFileDescriptor afd = getAssets().openFd(filename);

							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoDefaultsRunnable(this, item));
							}
						}
					}
					else
					{
						final StreamMetadataTask task = new StreamMetadataTask(listener);

						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Reaching this point with no pending item closes the progress dialog and says that
				// no track info could be got.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Listener for live-stream stats. The stats, or ListenerStats.empty() after an error, go to
	 * showTrackInfo; an error that means the server has no stats page marks the uri as bad, so later
	 * requests skip the network query.
	 */
	private static final class ResolvedTrackListener implements StreamInfoTask.ResultListener {
		/**
		 * The listener holds the activity and the item, so the results can be written into the
		 * activity's fields.
		 */
		final AudioItem item;
		final Radio168737 radio;

		ResolvedTrackListener(Radio168737 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(ListenerStats streamInfo) {
			this.radio.showTrackInfo(this.item, streamInfo);
		}

		@Override
		public final void onError(String html, int code) {
			// Only codes -3 and -1 record the html. Any other code leaves this listener's state
			// unchanged.
			if (code == -3 || code == -1) {
				this.radio.lastBadHtml = html;
			}

		}
	}

	/**
	 * Called with the tags read from an asset or a uri. It removes the progress dialog (id 3,
	 * DIALOG_GETTING_TRACK_INFO) and fills the info fields. Missing tags become empty strings. It
	 * then opens the info dialog (id 2, DIALOG_TRACK_INFO).
	 */
	private static final class TrackInfoLoadedListener implements TrackInfoListener {
		final Radio168737 radio;
		final AudioItem item;

		TrackInfoLoadedListener(Radio168737 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.clearTrackInfo();
			radio.trackInfoTitle = item.title;
			// A null TrackInfo blanks all three tags, so their rows are hidden in onPrepareDialog.
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}

			// Tag lookups never fill the status section, so it is cleared and its rows hide.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.refreshTrackInfoDisplay();
			radio.showDialog(2);
		}
	}

	/**
	 * Shows the item's own title and description when its file cannot be opened for reading.
	 */
	private static final class TrackInfoDefaultsRunnable implements Runnable {
		final Radio168737 radio;
		final AudioItem item;

		TrackInfoDefaultsRunnable(Radio168737 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Uses the same dialog ids as TrackInfoLoadedListener: 3 closes the progress dialog
			// and 2 opens the info dialog.
			this.radio.removeDialog(3);
			this.radio.clearTrackInfo();
			this.radio.refreshTrackInfoDisplay();
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.updateTrackInfoViews();
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and says the track info could not be got, when no item is pending.
	 */
	private static final class TrackInfoErrorRunnable implements Runnable {
		final Radio168737 radio;

		TrackInfoErrorRunnable(Radio168737 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Removes the progress dialog (id 3) and shows unable_to_get_track_info for the long
			// toast duration (1).
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
		}
	}

	/**
	 * Reacts to AudioService broadcasts. Every action is ignored unless the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
				intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown state name, so the STATE extra must be
				// the name of a PlayerState constant.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

				switch (state)
				{
					// Preparing shows the pause button, resets the position to zero and stops the
					// blinking, leaving the time view visible.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null))
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Playing restarts the once-per-second updater through refreshPlaybackUi and
					// stops any blinking from an earlier pause.
					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null))
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped:
					{
						// Stopped is the only place the seek bar gets looked up. Stopped resets
						// position and time to zero and shows Play.
						if (progressBar == null)
						{
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (currentTimeView != null))
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already reads the no_track text,
						// which stays.
						if ((statusText != null) && (statusText.equals(
								getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							// The time text starts flashing while paused and keeps flashing until
							// another state stops the blinker.
							progressBlinker.start();
						}
						break;
					}
				}

				// The whole list is redrawn after any state change, so the rows reflect the new
				// player state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// SEEK_POSITION defaults to 0. The same value drives the seek bar, when one is
					// cached, and the time text.
					final int time = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
					progressBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					final int time = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(time));
				}
			}
			else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty title becomes the no_track text. While stopped, a real title is
				// replaced by "" unless the current status already reads no_track.
				String title = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlayerState.Stopped))
				{
					if ((statusText != null) && (statusText.equals(
							getString(R.string.no_track)) == false))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title, and the player state is left
				// as it was.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts by installing a loaded or expanded playlist, or
	 * by starting an expansion when loading failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean play = false;

			if ("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// play is decided before the playlist is replaced. It is true when the service has
				// no list or holds the same list as this activity.
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))))
				{
					play = true;
				}

				// A loaded list gets repeat OFF and the shuffle mode from getPlaybackMode,
				// whatever was stored with it.
				final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				final Playlist newPlaylist = Radio168737_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter is set up, so the current index
					// already points at the playing track when the list is drawn.
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					// The loaded list is saved back straight away through the manager.
					savePlaylist();

					if (play == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}

					refreshPlaybackUi();

					// If the service is paused on this list, the time keeps blinking after the new
					// list is installed.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from resources. Its result then arrives as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same install path as a load, except that the expanded list is not saved again
				// here and the spinner is hidden afterwards.
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))))
				{
					play = true;
				}

				final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				final Playlist newPlaylist = Radio168737_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					if (play == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}

				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			}
			else if ("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renmelin.popularacudedicatii.Radio168737.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// STATUS must name a PlaylistStatus constant, or valueOf throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Only an expansion error ends the refresh spinner. Load and save
							// errors are not acted on here.
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different copy of the same list,
	 * it first moves newPlaylist's index to the track the service is playing. If the service's
	 * list is a different list, the method returns and leaves the service alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist curList = audioService.getPlaylist();
			if (curList != null)
			{
				Playlist.prepare();
				// Compared against the playlist field, which both callers have just set to
				// newPlaylist.
				if (curList.matches(playlist) == false)
				{
					if (curList.isSameAs(newPlaylist))
					{
						int trackIndex = curList.getCurrentIndex();
						// If the service's own index is -1 or no longer points at its current
						// item, the item is searched for in newPlaylist, first as an item and then
						// by uri. Example: playing item found at 5 sets index 5.
						if ((trackIndex == -1) ||
								(AudioItem.areSame(curList.getItem(trackIndex),
										audioService.getCurrentItem()) == false))
						{
							AudioItem nowPlayingItem = audioService.getCurrentItem();
							if (nowPlayingItem != null)
							{
								trackIndex = newPlaylist.indexOf(nowPlayingItem);
								if (trackIndex == -1)
								{
									trackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
								}
							}
							else
							{
								trackIndex = -1;
							}
						}
						// The index is applied only when newPlaylist accepts it, so -1 from a
						// failed search leaves the index unchanged.
						if (newPlaylist.isValidIndex(trackIndex))
						{
							newPlaylist.setCurrentIndex(trackIndex);
						}
					}
					else
					{
						return;
					}
				}
				// The new list takes the service's player state, so its rows show the real
				// playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no list also gets newPlaylist directly, with the stream player type.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items this method does not mark handled go to the superclass. The two shuffle entries
		// change the mode but leave handled false.
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.repeat_mode_off:
		{
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

			// The repeat entries act only when a playlist exists. Without one they stay unhandled
			// and fall to the superclass.
			if (playlist != null)
			{
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

			if (playlist != null)
			{
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null)
			{
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaybackMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaybackMode(shuffleMode, null);
			break;
		}
		case R.id.goto_current_track:
		{
			// This entry always shows no_current_track and is marked handled.
			android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// The scroll row is saved before re-expanding, so the list can return to the same
			// place once the new list loads.
			savePlaylistState();
			expandPlaylist();

			handled = true;
			break;
		}
		case R.id.share:
		{
			String text = "";
			// When the service has a track, the share text is the now-playing text, skipping
			// no_track, plus the playing item's shareable uri. Otherwise it is built from the
			// local current item.
			if ((audioService != null) && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(trackTitle.equals(getString(R.string.no_track)) == false))
				{
					text = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem playingItem = audioService.getCurrentItem();
				if ((playingItem != null) && playingItem.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += playingItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				text = buildListeningToText(playlist.getCurrentItem());
			}

			// If both sources gave nothing, the station label from appLabelResId fills
			// listening_to.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, StationLabels.getLabel(this, appLabelResId));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);

			handled = true;
			break;
		}
		}

		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned as an always-visible action with its icon, or removed entirely when
		// disabled.
		if (shareMenuEnabled == true)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh stays in the menu only when needRefresh is set, and any spinner requested before
		// the menu existed is shown now.
		if (needRefresh == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress == true)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded again into the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int pos)
	{
		// The row position becomes the item id of each entry, and the group id tells
		// onContextItemSelected which action was chosen. Invalid positions add no entries.
		if ((playlist != null) && playlist.isValidIndex(pos))
		{
			final AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (shareEnabled == true)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int pos = item.getItemId();
		// Item id -1 is not a row position, so such items go to the superclass.
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO)
		{
			// Track info sets the pending item and shows the progress dialog, and onPrepareDialog
			// then starts the lookup for that item.
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					pendingTrackInfoItem = selectedItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case CONTEXT_MENU_GROUP_SHARE:
		{
			if (shareEnabled == true)
			{
				String text = "";
				Intent shareIntent = null;

				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null)
					{
						// The share text comes from the selected row's tags, with the station
						// label as fallback.
						text = buildListeningToText(selectedItem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
									StationLabels.getLabel(this, appLabelResId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						// A missing row or playlist gives an error toast. In that case the method
						// still returns true after the break, because no share intent was made.
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		}
		default:
		{
			return super.onContextItemSelected(item);
		}
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio168737_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Constant ids. The dialog ids 2 and 3 are the same values the nested listener classes pass as
	 * literals, and the two context groups must differ.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * On connect, the activity takes the service and refreshes the screen. It adopts the service's
	 * copy of this playlist, or installs its own when the service has none, and then makes the
	 * same one-time auto-play decision as setupRecyclerAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is taken from the binder's serviceReference through get(), which can
			// return null, so later steps check it again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServiceList = audioService.getPlaylist();
				if (audioServiceList != null && audioServiceList.size() != 0)
				{
					if (playlist.isSameAs(audioServiceList))
					{
						// Adopting the service's own instance means index changes made by the
						// service show up directly in this activity's list.
						playlist = audioServiceList;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServiceList);
						}
					}
				}
				else
				{
					// An empty or missing service list is replaced by this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoResume(false);
				}

				// Example: a service that is stopped, or paused on another list, can auto-play.
				// One paused on this list cannot. Both auto-play flags are cleared either way.
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					startPlaybackOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared. audioService keeps its reference until
			// onServiceConnected or onDestroy replaces it.
			serviceBound = false;
		}
	};

	/**
	 * Each tick shows or hides the time view and then flips progressVisible. It is started on
	 * pause and stopped by Preparing, Playing, Stopped and onDestroy.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView
						.setVisibility((progressVisible == true) ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});
}
