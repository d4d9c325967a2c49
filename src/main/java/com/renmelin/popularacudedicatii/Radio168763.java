/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. Playlists are built from resource arrays or loaded, expanded and saved as a JSON
 * file by Radio168763_PlaylistManager, which replies through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns player broadcasts into title, time,
 * seek bar and button updates. The fields playlist, audioService, statusText and the
 * pending-request fields are shared by the receivers, the click and menu handlers and the
 * lifecycle methods. onStart binds the service and registers the receivers, and onStop undoes both
 * and saves the playlist, so each visible period has exactly one registration of each receiver.
 */
package com.renmelin.popularacudedicatii;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelin.popularacudedicatii.AudioService.PlayerState;
import com.renmelin.popularacudedicatii.Playlist.AdvanceMode;
import com.renmelin.popularacudedicatii.Playlist.RepeatMode;
import com.renmelin.popularacudedicatii.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the playback buttons, plus the adapter's row-click and row
 * context-menu callbacks, so one object handles every control on the screen.
 */
public class Radio168763 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in startAudioService and unregistered in onStop, so it only receives player
	 * broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The service may be playing another screen's playlist; isPlaylistPlaying is false
			// then, and every broadcast is ignored so this screen's controls are left alone.
			if(!isPlaylistPlaying()) {
				return;
			}

			if(BROADCAST_STATE_CHANGED.equals(action)) {
				String stateValue = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_DEFAULT);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant, and NullPointerException if the extra is missing, so the
				// sender must always include a valid state name.
				final PlayerState state = PlayerState.valueOf(stateValue);

				switch(state) {
					// Preparing shows the service's now-playing text, switches to the pause
					// button, stops any blinking and resets the seek bar and time to zero before
					// the new track starts.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusAnimation();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusAnimation();
						break;
					// Paused leaves the time where it is but starts the blinker, which toggles the
					// time view's visibility on each tick.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again here before
						// it is reset.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusAnimation();
						// statusText holds whatever setTrackTitle last showed; the title is
						// cleared unless it already reads the "no track" string.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Redrawing every row lets the adapter pick up the new player state for the
				// highlighted track.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if(BROADCAST_POSITION_CHANGED.equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// A missing or empty text is replaced by the "no track" string, so the title area
				// is never left blank by this broadcast.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// If the player is stopped and we have some status text, clear the title
					// instead of showing the new text.
					final AudioService audioService = Radio168763.this.audioService;
					if(audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if(BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if(BROADCAST_ERROR.equals(action)) {
				// An error message takes the place of the track title; a broadcast without a
				// message leaves the title unchanged.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
	 * refreshPlaylist and savePlaylist; the playlist itself is passed through the manager's static
	 * getLoadedPlaylist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Becomes true when the service has no playlist or holds one with the same tracks;
			// only then is the service handed the newly loaded instance below.
			boolean playerServicePlaying = false;
			if(PLAYLIST_LOADED_ACTION.equals(action)) {
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playerServicePlaying = true;
					}
				}

				// A loaded playlist always starts with repeat off, while its shuffle mode comes
				// from the stored preference, then the playlist's own value, then the service's.
				RepeatMode repeatMode = getRepeatModeForLoad();

				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio168763_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service playlist is synced before the adapter sees the new instance, so
					// the current track index carries over and the right row is highlighted.
					syncServicePlaylist(playlist);

					setupPlaylistView();

					// Writes the loaded instance, now carrying the chosen repeat and shuffle
					// modes, back to the JSON file.
					savePlaylist();

					if(playerServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_INTERNAL;
					}

					refreshPlaybackUi();

					// If the current track is paused, start blinking.

					if(audioService != null && isPlaylistPlaying()) {
						PlayerState playerState = audioService.getState();
						if(playerState == PlayerState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if(PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// When nothing could be loaded from the file, the playlist is rebuilt from the
				// resource arrays through an EXPAND request.
				refreshPlaylist();
			} else if(PLAYLIST_EXPANDED_ACTION.equals(action)) {
				// An expanded playlist is adopted the same way as a loaded one, except that it is
				// not saved here: refreshPlaylist asks the manager to save after expanding.
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playerServicePlaying = true;
					}
				}

				RepeatMode repeatMode = getRepeatModeForLoad();

				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio168763_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistView();

					if(playerServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_INTERNAL;
					}
				}

				// The refresh spinner stops whether or not an expanded playlist was returned.
				stopRefreshAnimation();
			} else if(PLAYLIST_SAVED_ACTION.equals(action)) {
			} else if(ERROR_ACTION.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				if(status != null) {
					// PlaylistStatus.valueOf throws for an unknown name; of the error statuses
					// only ERROR_EXPANDING changes the screen, by stopping the spinner that
					// refreshPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings cache records in line with the playlist on a background thread, reading its activity
	 * field's playlist, cacheService and audioService; it returns Boolean true when any record
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio168763 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean success = false;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// task reports no change.
			if(activity.playlist == null || activity.cacheService == null) {
				if(activity.playlist == null) {
					return new Boolean(success);
				}
				return new Boolean(success);
			}

			// Read once before the loop so that all items are judged by the same two settings.
			boolean removeOnQuit = CacheSettings.isCacheEnabled();
			boolean restartOnOpen = CacheSettings.isAutoDownloadEnabled();

			if(activity.audioService != null) {
				AudioItem item;
				// When this playlist is the service's, the service's current item is the one
				// compared against below; otherwise AudioItem.empty() is used in its place.
				boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				if(playlistIsPlaying) {
					item = activity.audioService.getCurrentItem();
				} else {
					item = AudioItem.empty();
				}

				int count = activity.playlist.size();
				for(int i = 0; i < count; ++i) {
					if(isCancelled()) {
						break;
					}

					boolean playlistItemPlaying = false;
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem != null) {
						String uri = playlistItem.uri;

						playlistItemPlaying = playlistItem.isSameAs(item);

						if(activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if(cacheItem.cached) {
								// A cached flag is cleared when removeOnQuit is off or the cached
								// file is missing; it stays set only when removeOnQuit is on and
								// the named file exists in the cache path.
								if(!removeOnQuit || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
									activity.cacheService.setItemFlag(uri, false);
									success = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(!removeOnQuit || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemFlag(uri, true);
								}
								success = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are queued again only when auto-download is on and
							// the item is downloadable and not a live stream.
							if(restartOnOpen && cacheState == CacheItem.CacheState.QUEUED) {
								if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.cacheService.queueDownload(playlistItem.uri);
								}
							} else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A record still marked PLAYING or STREAMING for an item that is
								// not the service's current track is reset to STOPPED.
								if(!playlistIsPlaying || !playlistItemPlaying) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									success = true;
								}
							}
						}
					}

					// For the track the service is on, the record gets the live state: STREAMING
					// or PLAYING while playing, PAUSED while paused; a stopped player writes
					// nothing.
					if(playlistIsPlaying && playlistItemPlaying) {
						AudioCacheService cacheService = null;
						CacheItem.CacheState cacheState = null;
						if(activity.audioService.isPlaying()) {
							if(activity.audioService.isStreaming()) {
								cacheState = CacheItem.CacheState.STREAMING;
							} else {
								cacheState = CacheItem.CacheState.PLAYING;
							}

							cacheService = activity.cacheService;
						} else if(activity.audioService.isPaused()) {
							cacheState = CacheItem.CacheState.PAUSED;
							cacheService = activity.cacheService;
						}

						if(cacheService != null) {
							cacheService.setItemStatus(playlistItem.uri, cacheState);
							success = true;
						}
					}
				}
			} else {
				// With no audio service, only the file checks run; continue skips the success flag
				// for items whose record was not touched.
				int count = activity.playlist.size();
				for(int i = 0; i < count; ++i) {
					if(isCancelled()) {
						break;
					}

					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem != null) {
						final String uri = playlistItem.uri;

						if(activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if(cacheItem.cached) {
								if(removeOnQuit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(removeOnQuit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}

							success = true;
						}
					}
				}
			}

			return new Boolean(success);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean success = (Boolean)result;
			// A cancelled task or one that changed nothing leaves the list as it is.
			if(!isCancelled() && success) {
				if(activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * -1 means unset; onCreate fills it from StationLabels.getDefaultId, and the share actions
	 * pass it to StationLabels.getLabel when no track text is available.
	 */
	int accentColor = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle; it is saved in onSaveInstanceState and shown again in
	 * onCreate.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values for the control colors; applyToolbarTheme replaces them with theme or swatch
	 * colors.
	 */
	private int color = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set in onServiceConnected and serviceBinding when a bind is requested, so
	 * startAudioService never asks for a second binding while one is pending or active.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;

	private int swatchColor;
	/**
	 * While these are false, onCreateContextMenu adds no ringtone, notification or alarm entries
	 * and onContextItemSelected falls through for those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blinker tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	private SeekBar seekBar;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it, where
	 * dialogs may be shown and removed.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Example: title "T", album "Al", artist "Ar", year "Y" gives "T (Al, Ar, Y)", and each
	 * missing part is dropped with its comma; a shareable URI is appended after a space, and the
	 * result is passed as the argument of the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		// Build this string out of the title plus album, artist and year, appending the
		// link for web items.

		String trackDescription = "";

		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear) {
					trackDescription = title + " (";

					if(hasAlbum) {
						trackDescription += album;
						if(hasArtist) {
							trackDescription += ", " + artist;
						}
						if(hasYear) {
							trackDescription += ", " + year;
						}
					} else if(hasArtist) {
						trackDescription += artist;
						if(hasYear) {
							trackDescription += ", " + year;
						}
					} else if(hasYear) {
						trackDescription += year;
					}

					trackDescription += ")";
				} else {
					trackDescription = title;
				}

				if(item.hasShareableUri()) {
					if(trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item.uri;
				}
			} else {
				// Without a title only the URI is used, whether or not it is shareable; a null
				// item leaves an empty argument for the listening_to string.
				String comment = item.uri;
				if(comment != null && comment.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}

		trackDescription = getString(R.string.listening_to, trackDescription);

		return trackDescription;
	}

	/**
	 * Stores the request code and row index first, because the permission result and the rationale
	 * dialog arrive later and read them from the fields; when the permission is already granted
	 * the sound is set at once and the pending values are cleared.
	 */
	private void requestStorageAccess(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// A result other than 0, which is PackageManager.PERMISSION_GRANTED, means the write
		// permission is still missing.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field because this listener
                                // runs after requestStorageAccess has returned.
                                ActivityCompat.requestPermissions(Radio168763.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale clears both pending values so a later
                                // permission result cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Each permission request code maps to one RingtoneManager type; other codes do
			// nothing, but the pending values are still cleared.
			switch(requestCode) {
				case PERMISSION_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if(Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Asks the manager service to read the playlist JSON file, limited by maxAgeMillis; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;
		intent = new Intent("com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.action.LOAD", null, this, Radio168763_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168763_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * This named file holds the shuffle and repeat modes, while getPreferences is used for the
	 * scroll position and player state in savePlaybackState.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Called from the fetch tasks' result listeners; clearing pendingTask and pendingItem first
	 * stops onDestroy or the progress dialog's cancel listener from cancelling a finished task.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
		pendingItem = null;

		if(uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String metadataStatus = "";
					// Null stats or the ListenerStats.empty() instance, compared by reference,
					// give a dialog with only the item title and no statistics section.
					if(stats != null && stats != ListenerStats.empty()) {
						final String newline = System.getProperty("line.separator");
						if(stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						final int status = stats.status;
						// A non-zero status picks the online label; the listener counts, peak,
						// maximum and bitrate each go on their own line below it.
						metadataStatus = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = metadataStatus;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog is removed first, then the info dialog is shown;
					// onPrepareDialog fills it from the trackInfo fields set just above.
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168763_activity_title);

		// The radio control layout is inflated into the stub, and View.NO_ID (-1) as the inflated
		// id keeps the layout's own root id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already have been found, so they are only looked up when null; all three
		// route clicks to onClick.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = StationLabels.getDefaultId(this);
		}

		boolean trackInfoPending;
		if(savedInstanceState != null) {
			// A pendingItem in the bundle means a track-info fetch was under way, which counts as
			// pending info and later makes the playlist load use 0 instead of the usual age limit.
			trackInfoPending = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVED_PARCELABLE_ITEM_FULL);
			if(pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(SAVED_REFRESH_ANIMATING);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
			// restart a track; a launch from the notification never auto-plays.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is busy loading or expanding, no new request is sent; its broadcast
		// will arrive later, and only the flags and spinner are restored here.
		if(!Radio168763_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio168763_track_types, R.array.Radio168763_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// An expandable playlist is loaded from the JSON file; a non-expandable one is
				// built directly from the four resource arrays and shown at once.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? SONG_LIST_REFRESH_INTERVAL : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio168763/radio_playlist_594675_389039_168763";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio168763_track_files, R.array.Radio168763_track_titles, R.array.Radio168763_track_descriptions, R.array.Radio168763_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				// On a fresh start the expandable check fills both flags in one chained
				// assignment, since none were restored from a bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168763_track_types, R.array.Radio168763_track_files);
			}
			if(Radio168763_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display's current rotation is recorded; rotation stays -1 if no default display is
		// returned.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// -1 asks applyToolbarTheme to take the control color from the toolbar theme instead of a
		// swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Saves the track-info dialog contents, refresh flags and title so onCreate can rebuild the
	 * screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable(SAVED_PARCELABLE_ITEM_FULL, pendingItem);
		}

		outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read from the live view; if the dialog is not showing, the
		// last stored trackInfoScrollY is not written.
		if(showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * showingTrackInfo is cleared by the dialog's OK and cancel listeners; the trackInfo fields
	 * hold the text that onPrepareDialog copies into the dialog each time it is shown.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private static final int PLAYER_DEFAULT = 0;
	private final static int PLAYER_INTERNAL = 3;
	/**
	 * pendingItem is the row whose info is being fetched and pendingTask the running fetch; both
	 * are cleared when results arrive, on cancel and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI of the last stream whose statistics request failed; isNewTrackHtml compares against it
	 * so that stream is not requested again. volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String SAVED_PARCELABLE_ITEM_FULL = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String AUDIO_PREFS_NAME = "com.renmelin.popularacudedicatii.AudioActivity";
	private static final String EXTRA_LAST_PLAYLIST_INDEX = "listIndex";
	private static final String EXTRA_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String BROADCAST_STATE_CHANGED = "com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.renmelin.popularacudedicatii.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.renmelin.popularacudedicatii.extra.STATE";
	private static final String EXTRA_TITLE = "com.renmelin.popularacudedicatii.extra.TITLE";
	private static final String EXTRA_SEEK_POSITION = "com.renmelin.popularacudedicatii.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE";
	private static final String EXTRA_PLAYER_TYPE = "com.renmelin.popularacudedicatii.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX";
	private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED_ACTION = "com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = "com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS";
	/**
	 * Passed as MAX_AGE_MILLISECS in the LOAD request from onCreate and onRestart.
	 */
	private static final long SONG_LIST_REFRESH_INTERVAL = 86400000L;
	private static final int REQUEST_CHECK_SETTINGS = 50;
	/**
	 * These codes serve both as the permission request codes and as pendingRequestCode, and
	 * requestStorageAccess maps each to one RingtoneManager type.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange;
	private static boolean defaultFlag = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before the menu item existed; onCreateOptionsMenu starts
	 * it then.
	 */
	private boolean refreshAnimating;
	/**
	 * Controls whether the refresh menu item is kept; it is set only for expandable playlists.
	 */
	private boolean refreshNeeded;
	private static final String PLAYER_ACTION_START = "com.renmelin.popularacudedicatii.audio.action.START";
	private static final String PLAYER_ACTION_PLAY = "com.renmelin.popularacudedicatii.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.renmelin.popularacudedicatii.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.renmelin.popularacudedicatii.extra.PLAYLIST_ID";

	// Toggles the elapsed time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeView != null) {
				// Shows the label when blinkOn is set and hides it otherwise, then flips the flag
				// for the next tick.
				if(blinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The mode is set on the activity's playlist and separately on the service's, since the two
	 * may be different instances, then stored so getShuffleMode returns it on later loads.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, final String feedbackMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(AUDIO_EXTRA_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if(feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode; the stored value is written, but
	 * getRepeatModeForLoad returns OFF whatever is stored.
	 */
	private void setRepeatMode(RepeatMode repeatMode, final String feedbackMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(AUDIO_EXTRA_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The parameter means "playing"; the pause button replaces the play button only if this
	 * playlist is also the service's, so when another playlist is playing the play button stays.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean needsGetButton;
		boolean visible2 = visible && isPlaylistPlaying();
		needsGetButton = playButton == null;
		if(needsGetButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(visible2) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		needsGetButton = pauseButton == null;
		if(needsGetButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(visible2) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or the last failed one, so only new stream URLs are queried for
	 * statistics.
	 */
	private boolean isNewTrackHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static final String AUDIO_EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String AUDIO_EXTRA_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Opens the system screen for this package's write-settings access; onActivityResult, with
	 * REQUEST_CHECK_SETTINGS, continues to the storage permission step using the stored values.
	 */
	private void requestSettingsAccess(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
	}

	/**
	 * -1 in either field means no ringtone-type request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A single Toast instance is kept and its text replaced, and null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the color comes from the toolbar theme's text color, and if no theme attribute is
	 * found the previous color is kept; tintColor is then derived from the same theme.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if(swatchColor == -1) {
			final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				color = swatchColor;
			}
		} else {
			color = swatchColor;
		}
		tintColor = color;

		final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), color);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(color);
		}

        textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(color);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {

		int nameId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
	 * phone hardware, which only the ringtone type needs; SetRingtoneService does the write and
	 * replies through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static String analyticsEventName() {
		// "Radio" lowercased gives the name "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a playlist built only from its path, then sends EXPAND with the
	 * resource array ids; the manager saves to the JSON file after expanding and replies with
	 * PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void refreshPlaylist() {
		Intent intent;

		intent = new Intent("com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168763_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio168763/radio_playlist_594675_389039_168763";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio168763_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168763_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168763_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168763_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168763_track_types);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168763_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once; later calls swap in the new playlist so the list and its
	 * listeners keep their state.
	 */
	private void setupPlaylistView() {
		// Okay, let's show the ones we have.

		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168763));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences restoredPrefs = getPreferences(Context.MODE_PRIVATE);
		if(restoredPrefs != null) {
			// Restores the scroll position that savePlaybackState stored, starting at the top if
			// none was stored.
			final int index = restoredPrefs.getInt(EXTRA_LAST_PLAYLIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playback if we're supposed to.

		if(playlist != null && audioService != null) {
			boolean isPlaylistPlaying = false;
			if(autoPlayIndex >= 0) {
				isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Plays when the player is stopped, or when it is paused on a different playlist;
				// a paused track of this playlist is left for the user to resume.
				if(audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if(autoPlayPending) {
				isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(0);
				}
			} else {
				// With neither auto-play request pending there is nothing to start or clear.
				return;
			}

			autoPlayPending = false;
		}
	}

	// If the player holds another instance with the same tracks, carry its position over
	// to the new instance before handing it to the player.
	private void syncServicePlaylist(final Playlist currentPlaylist) {
		if(audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the playlist field before calling, so this compares the service's
				// playlist with the instance passed in.
				boolean sameInstance = servicePlaylist.matches((Object)playlist);
				if(!sameInstance) {
					// A service playing different tracks keeps its own playlist, and nothing is
					// handed over.
					if(!servicePlaylist.isSameAs(currentPlaylist)) {
						return;
					}

					int playerIndex = servicePlaylist.getCurrentIndex();
					// The service's index is recomputed when it is -1 or no longer points at the
					// service's current item, first by item and then by URI in the new playlist.
					if(playerIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playerIndex), audioService.getCurrentItem())) {
						// Index updated just got nuked by new instance. Find the
						// correct one!
						AudioItem playerItem = audioService.getCurrentItem();
						if(playerItem != null) {
							playerIndex = currentPlaylist.indexOf(playerItem);
							if(playerIndex == -1) {
								playerIndex = currentPlaylist.indexOfUri(playerItem.uri);
							}
						} else {
							playerIndex = -1;
						}
					}

					// Only restore a valid index.
					if(currentPlaylist.isValidIndex(playerIndex)) {
						currentPlaylist.setCurrentIndex(playerIndex);
					}
				}

				// The new instance takes the player's state so the adapter shows the right play or
				// pause marker.
				currentPlaylist.playerState = audioService.getState();
			}

			// Reached when the service holds no playlist, the same instance or a matching one; the
			// service then plays from the passed instance.
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = PLAYER_INTERNAL;
		}
	}

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();

			// The service gets this playlist before the play intent, and the intent carries the
			// playlist's current index, or 0 when there is no playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_INTERNAL;

					Intent startIntent;
					startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int currentIndex = 0;
					if(playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					startIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);

					startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_INTERNAL);

					startService(startIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if(id == R.id.prev) {
				// When this playlist is the service's, the service moves tracks; otherwise only
				// the local playlist's current index changes and the list is redrawn.
				if(isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Toggles against the stored mode from getShuffleMode, not the playlist's field,
				// and confirms the new mode with a toast.
				if(shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_SET_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_ALARM: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CHECK_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAccess(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static final String SAVED_REFRESH_ANIMATING = "StartProgressWhenActionReady";

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
		return stringArray;
	}

	/**
	 * The time label is forced visible because the blinker may stop on a tick that had hidden it.
	 */
	void stopStatusAnimation() {
		if(blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
	 * state and current index in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(EXTRA_LAST_PLAYLIST_INDEX, firstVisiblePosition);
					if(playlist != null) {
						editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(EXTRA_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist with the same tracks, whether or not audio is
	 * playing; the receivers and controls use it to decide whether this screen owns the player.
	 */
	private boolean isPlaylistPlaying() {
		boolean sameInstance = false;
		if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			sameInstance = playlist.isSameAs(servicePlaylist);
		}
		return sameInstance;
	}

	/**
	 * Without a TelephonyManager the device is treated as having a phone.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyService != null) {
			final int phoneType = telephonyService.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshAnimating and
	 * onCreateOptionsMenu calls this again; once expanded, the flag is cleared.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView((refreshItem));
		}
		refreshAnimating = false;
	}

	/**
	 * Works only when this playlist is the service's; the title is read from the service only
	 * while titleView is null, which playTrack forces by clearing it.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlaylistPlaying()) {
			if(audioService.hasTrack()) {
				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				// A position of -1 shows "0:00"; while the player is playing, progressUpdater is
				// scheduled to run in 1000 ms.
				if(seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					if(timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Gets the service from the binder's reference, redraws, then either gives an empty service
	 * this playlist or adopts the service's instance when the tracks match, so both share one
	 * current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If the current track is paused, start blinking.

			if(audioService != null && isPlaylistPlaying()) {
				PlayerState playerState = audioService.getState();
				if(playerState == PlayerState.Paused) {
					if(blinker != null) {
						blinker.start();
					}
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_INTERNAL;
					audioService.setAutoResume(false);
				} else if(playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_INTERNAL;
					audioService.setAutoResume(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Repeats setupPlaylistView's auto-play step for the case where the playlist was
				// ready before the service connected; an explicit track index wins over playing
				// from the start.
				if(autoPlayIndex >= 0) {
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private int autoPlayIndex = -1;

	/**
	 * After binding, the cache service is pointed at its cache file and this screen's own cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio168763_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private CacheBinding pendingLoader;

	/**
	 * Reschedules itself every 1000 ms while the player reports playing, so the loop ends by
	 * itself on pause or stop; it uses the seek bar's queue when the bar exists, else the time
	 * label's.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The index is set on the playlist before the play intent is sent; the item comes from the
	 * adapter, and nothing is started if the adapter or service is missing.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_INTERNAL;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(startIntent);
			titleView = null;
			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected will redraw the screen.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTimeText(String timeText) {
		if(timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if(timeView != null) {
			timeView.setText(timeText);
		}
	}

	/**
	 * The instance is handed to the manager through its static setter before SAVE is sent; the
	 * manager writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.renmelin.popularacudedicatii.Radio168763.PlaylistManager.action.SAVE", null, this, Radio168763_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168763_playlist.json");
		Radio168763_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Precedence is stored preference, then the playlist's mode, then the service's, then
	 * SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			final String storedMode = prefs.getString(AUDIO_EXTRA_PLAYLIST_MODE, null);
			if(storedMode != null) {
				shuffleMode = ShuffleMode.valueOf(storedMode);
			}
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private static RepeatMode getRepeatModeForLoad() {
		return RepeatMode.OFF;
	}

	private static final String EXTRA_PLAYER_STATE = "playerState";

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if(position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio168763_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int normalColor, int swatchColor) {

		if(normalColor != -1) {
			this.swatchColor = normalColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarTheme(swatchColor);
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected decodes; the track-info entry is only added for a non-null item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasPhoneHardware()) {
				contextMenu.add(MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				contextMenu.add(MENU_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				contextMenu.add(MENU_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				contextMenu.add(MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static final int MENU_RINGTONE_GROUP_ID = 1;
	private static final int MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int MENU_ALARM_GROUP_ID = 3;
	private static final int MENU_SHARE_GROUP_ID = 4;
	private static final int MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int MENU_PLAYER_CANCEL_GROUP_ID = 13;
	private static final int MENU_PLAYER_PLAY_GROUP_ID = 14;
	private static final int MENU_PLAYER_PLAY_PAUSE_GROUP_ID = 15;
	private static final int MENU_PLAYER_PAUSE_GROUP_ID = 16;
	private static final int MENU_PLAYER_STOP_GROUP_ID = 17;
	private static final int MENU_PLAYER_SKIP_CACHE_GROUP_ID = 18;
	private static final int MENU_PLAYER_DELETE_GROUP_ID = 19;

	/**
	 * Cancels a running info fetch and stops the blinker so neither calls back into a destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {

		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		if(blinker != null) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds with the START action unless already bound or binding, then registers each of the
	 * three receivers once, guarded by null checks that onStop restores.
	 */
	private void startAudioService() {
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(PLAYER_ACTION_START, null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_INTERNAL);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// With a service kept from an earlier binding the screen redraws now; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if(id != -1) {
			final int positionOfView = id;
			final int groupId = item.getGroupId();
			Intent intent = null;
			// Track info for both kinds of item stores the row and shows the progress dialog;
			// onPrepareDialog then starts the fetch that suits the item type.
			if(groupId == MENU_TRACK_INFO_GROUP_ID) {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(positionOfView);
					if(audioItem != null) {
						if(audioItem.type.isLiveStream()) {
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						} else {
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				}
				return true;
			} else {
				switch(groupId) {
					case MENU_RINGTONE_GROUP_ID:
						// Write-settings access is checked first; the storage permission step
						// follows either now or after the settings screen returns.
						if(ringtoneEnabled) {
							if(canWriteSettings()) {
								requestStorageAccess(PERMISSION_SET_RINGTONE, positionOfView);
							} else {
								requestSettingsAccess(PERMISSION_SET_RINGTONE, positionOfView);
							}
							return true;
						}
						break;
					case MENU_NOTIFICATION_GROUP_ID:
						if(notificationEnabled) {
							if(canWriteSettings()) {
								requestStorageAccess(PERMISSION_SET_NOTIFICATION, positionOfView);
							} else {
								requestSettingsAccess(PERMISSION_SET_NOTIFICATION, positionOfView);
							}
							return true;
						}
						break;
					case MENU_ALARM_GROUP_ID:
						if(alarmEnabled) {
							if(canWriteSettings()) {
								requestStorageAccess(PERMISSION_SET_ALARM, positionOfView);
							} else {
								requestSettingsAccess(PERMISSION_SET_ALARM, positionOfView);
							}
							return true;
						}
						break;
					case MENU_SHARE_GROUP_ID:
						if(shareEnabled) {
							if(playlist != null) {
								final AudioItem selectedItem = playlist.getItem(positionOfView);
								if(selectedItem != null) {
									String trackDescription;

									trackDescription = describeItem(selectedItem);
									// If the description comes back empty, the station label
									// chosen by accentColor is shared instead.
									if(trackDescription.length() == 0) {
										trackDescription = getString(R.string.listening_to, StationLabels.getLabel(this, accentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Builds a PendingIntent that plays this row of this playlist, carrying a
					// nested PendingIntent that reloads the playlist file; the cache service fires
					// it after the download. IdGenerator.next gives each PendingIntent its own
					// request code so an earlier one is not reused.
					case MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
						if(playlist != null) {
							final AudioItem selectedItem = playlist.getItem(positionOfView);
							if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								final int requestCode = IdGenerator.next();
								final Playlist currentPlaylist = playlist;
								final String title = selectedItem.title;
								final Intent playerIntent = new Intent(PLAYER_ACTION_PLAY, null, this, AudioService.class);
								playerIntent.putExtra(EXTRA_TRACK_INDEX, positionOfView);
								playerIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_INTERNAL);
								if(currentPlaylist != null) {
									playerIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								}
								playerIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio168763_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playerIntent.putExtra(EXTRA_TITLE, title);
								}
								final Intent loadIntent = Radio168763_PlaylistManager.createLoadIntent(this, "Radio168763_playlist.json");
								playerIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
								if(downloadPendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// request is sent as a DOWNLOAD intent with autoplay on.
									if(cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, downloadPendingIntent);
									} else {
										final Intent intentDownloadAndPlay = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intentDownloadAndPlay.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selectedItem.uri);
										intentDownloadAndPlay.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
										intentDownloadAndPlay.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", downloadPendingIntent);
										startService(intentDownloadAndPlay);
									}

									analyticsEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case MENU_DOWNLOAD_GROUP_ID:
						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(positionOfView);
							if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if(cacheService != null) {
									cacheService.queueDownload(selectedItem.uri);
									return true;
								} else {
									final Intent intentDownload = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intentDownload.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selectedItem.uri);
									intentDownload.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
									startService(intentDownload);
									return true;
								}
							}
						}
						break;
					case MENU_PLAYER_CANCEL_GROUP_ID:
						if(playlist != null && cacheService != null) {
							AudioItem selectedItem = playlist.getItem(positionOfView);
							if(selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
								return true;
							}
						}
						break;
					case MENU_PLAYER_PLAY_GROUP_ID:
					case MENU_PLAYER_PLAY_PAUSE_GROUP_ID:
						playTrack(positionOfView);

						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					case MENU_PLAYER_PAUSE_GROUP_ID:
						// Pause and stop act only when the row is the service's current track of
						// this playlist.
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionOfView)) {
							audioService.playerType = PLAYER_INTERNAL;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case MENU_PLAYER_STOP_GROUP_ID:
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionOfView)) {
							audioService.playerType = PLAYER_INTERNAL;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					case MENU_PLAYER_SKIP_CACHE_GROUP_ID:
						// On the current track the player is reset and its cached progress set to
						// 0; on any other row only the cached progress is cleared, which needs the
						// cache service.
						if(audioService != null && playlist != null) {
							boolean dataChanged = false;
							if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionOfView)) {
								audioService.playerType = PLAYER_INTERNAL;
								audioService.setAutoResume(false);
								audioService.resetPlayback();
								if(cacheService != null) {
									cacheService.setItemProgress(playlist.getItemUri(positionOfView), 0);
								}
								dataChanged = true;
							} else if(cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(positionOfView), 0);
								dataChanged = true;
							}
							if(dataChanged) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case MENU_PLAYER_DELETE_GROUP_ID:
						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(positionOfView);
							if(selectedItem != null) {
								if(cacheService != null) {
									cacheService.deleteFile(selectedItem.uri);
									return true;
								} else {
									final Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selectedItem.uri);
									startService(deleteIntent);
									return true;
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			// Groups whose feature is off or whose checks fail still report the selection as
			// handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void onRestart()
    {
        super.onRestart();

	    // Only expandable playlists are refreshed on return: an EXPANDED status triggers another
	    // expansion, while a SAVED one triggers a load limited by the usual age.
	    if(playlistExpandable) {
		    AdManager.reset();

		    final PlaylistStatus playlistStatus = Radio168763_PlaylistManager.getStatus(this);
		    if(playlistStatus == PlaylistStatus.EXPANDED) {
			    refreshPlaylist();
		    } else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(SONG_LIST_REFRESH_INTERVAL);
		    }
	    }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		int menuId = R.menu.radio_list_options_menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuId, menu);

		// The share item is set to always show with its own icon; when shareVisible is false it is
		// removed instead.
		if(shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded; a spinner requested before the menu
		// existed is started here.
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		RepeatMode repeatMode = RepeatMode.OFF;
		switch(item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt, so
				// setupPlaylistView can return to it.
				savePlaybackState();
				refreshPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
				repeatMode = RepeatMode.OFF;
				if(playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = RepeatMode.ONE_TRACK;
				if(playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = RepeatMode.ALL_TRACKS;
				if(playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// The shuffle items leave handled false, so the base class also receives them
				// after the mode is stored.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String trackDescription;
				trackDescription = "";

				// With a track loaded, the share text is the service's now-playing text plus a
				// shareable URI; otherwise it is built from the playlist's current item, and the
				// station label is the final fallback.
				if(audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						trackDescription = getString(R.string.listening_to, text);

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri()) {
						if(trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeItem(currentItem);
					}
				}

				if(trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, StationLabels.getLabel(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if(!handled) {
			if(!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

            return true;
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog so the next request builds a new one.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

	    if(id == DIALOG_TRACK_INFO) {
		    if(showingTrackInfo && trackInfoView != null) {
			    TextView tv;

			    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			    if(tv != null) {
				    String title = "";
				    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
					    title = trackInfoTitle;
				    } else {
					    title = getString(R.string.track_has_no_title);
				    }
				    tv.setText(title);
			    }

			    View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
			    View lineArtist = trackInfoView.findViewById(R.id.artist_line);
			    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				    if(headingArtist != null) {
					    headingArtist.setVisibility(View.VISIBLE);
				    }
				    if(lineArtist != null) {
					    lineArtist.setVisibility(View.VISIBLE);
				    }
				    if(tv != null) {
					    tv.setText(trackInfoArtist);
					    tv.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if(headingArtist != null) {
					    headingArtist.setVisibility(View.GONE);
				    }
				    if(lineArtist != null) {
					    lineArtist.setVisibility(View.GONE);
				    }
				    if(tv != null) {
					    tv.setVisibility(View.GONE);
				    }
			    }

			    View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
			    View lineAlbum = trackInfoView.findViewById(R.id.album_line);
			    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				    if(headingAlbum != null) {
					    headingAlbum.setVisibility(View.VISIBLE);
				    }
				    if(lineAlbum != null) {
					    lineAlbum.setVisibility(View.VISIBLE);
				    }
				    if(tv != null) {
					    tv.setText(trackInfoAlbum);
					    tv.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if(headingAlbum != null) {
					    headingAlbum.setVisibility(View.GONE);
				    }
				    if(lineAlbum != null) {
					    lineAlbum.setVisibility(View.GONE);
				    }
				    if(tv != null) {
					    tv.setVisibility(View.GONE);
				    }
			    }

			    View headingYear = trackInfoView.findViewById(R.id.year_heading);
			    View lineYear = trackInfoView.findViewById(R.id.year_line);
			    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				    if(headingYear != null) {
					    headingYear.setVisibility(View.VISIBLE);
				    }
				    if(lineYear != null) {
					    lineYear.setVisibility(View.VISIBLE);
				    }
				    if(tv != null) {
					    tv.setText(trackInfoYear);
					    tv.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if(headingYear != null) {
					    headingYear.setVisibility(View.GONE);
				    }
				    if(lineYear != null) {
					    lineYear.setVisibility(View.GONE);
				    }
				    if(tv != null) {
					    tv.setVisibility(View.GONE);
				    }
			    }

			    View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
			    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				    if(headingShoutcast != null) {
					    headingShoutcast.setVisibility(View.VISIBLE);
				    }
				    if(lineShoutcast != null) {
					    lineShoutcast.setVisibility(View.VISIBLE);
				    }
				    if(tv != null) {
					    tv.setText(trackInfoShoutcast);
					    tv.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if(headingShoutcast != null) {
					    headingShoutcast.setVisibility(View.GONE);
				    }
				    if(lineShoutcast != null) {
					    lineShoutcast.setVisibility(View.GONE);
				    }
				    if(tv != null) {
					    tv.setVisibility(View.GONE);
				    }
			    }

			    View headingDescription = trackInfoView.findViewById(R.id.description_heading);
			    View lineDescription = trackInfoView.findViewById(R.id.description_line);
			    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				    if(headingDescription != null) {
					    headingDescription.setVisibility(View.VISIBLE);
				    }
				    if(lineDescription != null) {
					    lineDescription.setVisibility(View.VISIBLE);
				    }
				    if(tv != null) {
					    tv.setText(trackInfoDescription);
					    tv.setVisibility(View.VISIBLE);

					    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					    if(scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out,
							// restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
				    }
			    } else {
				    if(headingDescription != null) {
					    headingDescription.setVisibility(View.GONE);
				    }
				    if(lineDescription != null) {
					    lineDescription.setVisibility(View.GONE);
				    }
				    if(tv != null) {
					    tv.setVisibility(View.GONE);
				    }
			    }

			    return;
		    }
	    } else if(id == DIALOG_GET_TRACK_INFO) {
		    // Live streams get listener statistics unless their URL last failed; assets are read
		    // through a file descriptor and other items through their URI; every result path ends
		    // in showTrackInfo, which removes this progress dialog.
		    final AudioItem item = pendingItem;
		    if(item != null) {
			    // Are we trying to get info for a live stream?
			    if(item.type.isLiveStream()) {
				    if(isNewTrackHtml(item.uri)) {
					    pendingItem = item;
					    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
						    @Override
						    public final void onResult(ListenerStats stats) {
							    showTrackInfo(item, stats);
						    }

						    // A stream whose server gives no statistics is remembered, so it is not
						    // asked again; onResult follows with empty stats.
						    @Override
						    public final void onError(String url, int code) {
							    if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_FORMAT) {
								    lastBadHtml = url;
							    }
						    }
					    };
					    StreamInfoTask task = new StreamInfoTask(listener);

					    pendingTask = task;
					    task.execute(new String[]{item.uri});
				    } else {
					    showTrackInfo(item, ListenerStats.empty());
				    }
			    } else {
				    pendingItem = item;
				    TrackInfoListener listener = new TrackInfoListener() {
					    @Override
					    public final void onTrackInfo(final TrackInfo trackInfo) {
						    showTrackInfo(item, null);
					    }
				    };

				    if(item.isAsset()) {
					    AssetMetadataTask task = new AssetMetadataTask(listener);

					    pendingTask = task;
					    try {
						    String uri = item.uri;
						    String folder = playlist != null ? playlist.folder : null;
						    // Example: folder "music" and uri "a.mp3" give the asset path
						    // "music/a.mp3"; a null or empty folder uses the URI alone.
						    String pathname = uri;
						    if(folder != null && !"".equals(folder)) {

							    pathname = folder + "/" + uri;
						    }

						    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(pathname);

						    task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					    } catch(IOException ioe) {
						    ioe.printStackTrace();
						    pendingTask = null;
						    pendingItem = null;
						    if(uiHandler != null) {
							    uiHandler.post(new Runnable() {
								    @Override
								    public final void run() {
									    removeDialog(DIALOG_GET_TRACK_INFO);
								    }
							    });
						    }

						    return;
					    }
				    } else {
					    StreamMetadataTask task = new StreamMetadataTask(listener);

					    pendingTask = task;
					    task.execute(new String[]{item.uri});
				    }
			    }
		    } else {
			    // With no pending item, for example after recreation without a saved one, the
			    // progress dialog is simply dismissed.
			    if(uiHandler != null) {
				    uiHandler.post(new Runnable() {
					    @Override
					    public final void run() {
						    removeDialog(DIALOG_GET_TRACK_INFO);
					    }
				    });
			    }
		    }
	    }
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here stores the scroll position and player state before the activity may be
		// stopped or destroyed.
		savePlaybackState();

		retainedForConfigChange = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is written only for expandable playlists, and only when the manager is
		// not already saving or expanding.
		if(playlistExpandable && !Radio168763_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Everything set up in startAudioService is undone here, so onStart can bind and register
		// again without duplicates.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on every start, before the service is bound.
		playerType = PodcastPreferences.getPlayerType(this);

		startAudioService();
    }
}
