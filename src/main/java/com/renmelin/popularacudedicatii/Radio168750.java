/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound audio
 * service through intents. The playlist is built from resource arrays or loaded and expanded by a
 * playlist manager service, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist synced with the audio service and the adapter. onStart binds the service and registers
 * receivers; onStop saves, unbinds and unregisters them. Playback broadcasts update title, time
 * and buttons only while the service plays this playlist. Row context menus open a track info
 * dialog filled by background tasks, start ringtone setting, or share a track.
 */
package com.renmelin.popularacudedicatii;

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
import android.support.v7.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row click and
 * context menu listener; refreshAdapter hands this instance to PlaylistAdapter for those roles.
 */
public class Radio168750
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.OnItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	/**
	 * Passed with the reach check in isParentReachable.
	 */
	private static final String TOKEN_FOR_PARENT_CHECK = "material";

	/**
	 * Returned as it is by getActivityTypeForAnalytics.
	 */
	private static final String activityTypeForAnalytics = "Radio";

	private static boolean enabled = true;
	/**
	 * One checker for all instances, queried by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour from onToolbarSwatchReady, also painted behind the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; it is saved in onSaveInstanceState and put back on screen
	 * in onCreate, and the stop handling compares it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
	 * checks it for null because playback commands can only go out once the connection is up.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete actions fall back to starting AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate before onStart registers the three receivers with it; onStop
	 * unregisters through the same instance.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask refreshTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. showTrackInfo fills them, onPrepareDialog
	 * copies them into the views, and they are written to and read back from the saved instance
	 * state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and a restored non-null value makes onCreate treat track info as still being shown.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose statistics request failed with a non-network error; isNewHtml
	 * refuses a second request for it. It is volatile so a write from another thread is seen by
	 * the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be built by the playlist manager; it
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
	 * and refreshAdapter first finds both a playlist and a service starts track 0 and clears it,
	 * so the start happens once.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, null before the menu exists or when needRefresh is false;
	 * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for refresh progress made while refreshMenuItem was still null;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is up; its OK and cancel listeners clear it, and it is saved so onCreate
	 * can pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the adapter. It can be replaced by the service's own instance in
	 * onServiceConnected or by a loaded or expanded playlist in PlaylistManagerReceiver, so
	 * references to the old object are not updated.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheBinding metadataCallback;
	/**
	 * These views are looked up lazily with findViewById; onStop clears trackTitleView and seekBar
	 * so they are looked up again, and updateNowPlayingUi only rewrites the title while
	 * trackTitleView is null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate stores the default station id; the share actions use its label when there
	 * is no track text.
	 */
	int shareSourceId = -1;
	/**
	 * Request code kept across the permission dialog, the system prompt and the write settings
	 * screen: 1 ringtone, 2 notification sound, 3 alarm sound. Both pending fields go back to -1
	 * once the request is used or refused.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the item to set, which onRequestPermissionsResult passes to
	 * setAsRingtone.
	 */
	private int pendingRequestType = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept so each new message reuses it with new text.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts, set by applyToolbarColors, which onCreate calls;
	 * toolbarBackground then gets the colour derived from it.
	 */
	private int toolbarForeground = -536870913;
	private int toolbarBackground = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding
	 * marks a bind already requested so onStart does not bind again before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; with the values here, share is the only one of the four
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Whether the options menu keeps the share item and shows it as an action.
	 */
	private boolean shareAction = true;
	private boolean timeVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so task callbacks post
	 * their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 when none; it takes
	 * priority over autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to the audio service; bound in onStart and again by playTrack when not bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, so audioService can still be null
			// here; the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist hand-over so the title, time and buttons reflect whatever
			// the service was already playing from this playlist.
			updateNowPlayingUi();

			/*
			While the playlist is paused, blink the time display.
			 */
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			/*
			Give the service this playlist, or take over the service's
			one if it is the same. Then start any requested autoplay.
			 */
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with items is kept unless it is this same playlist, in which
				// case the activity adopts the service's instance so the current index and state
				// are shared; an empty or missing one is replaced by this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				/*
				Now the playlist is set properly, play the track if requested.
				 */
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit track wins and clears both requests, so refreshAdapter will not
				// start anything again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache service at its shared data file, then passes this activity's own
			// cache file to loadAndMerge.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio168750_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Cleared together with the connection flag.
			metadataCallback = null;
		}
	};
	/**
	 * Each tick flips the time text between visible (0) and invisible (4); invisible keeps its
	 * space so the layout does not shift. Starting with timeVisible false, the first tick hides
	 * the text and the next shows it.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? 0 : 4);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reads the service position once and re-posts itself one second later while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00"; the
	 * re-post goes through the seek bar when it exists, otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Lower-cases the type name, giving "radio_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Builds the share text for an item. With a title, any artist, album and year go in brackets,
	 * comma separated: title "Song", artist "A", year "1999" gives "Song (A, 1999)", while year
	 * alone gives "Song (1999)". Without a title the URI alone is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							StringBuilder builder = new StringBuilder();
							builder.append(details);
							builder.append(", ");
							builder.append(year);
							details = builder.toString();
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							StringBuilder builder = new StringBuilder();
							builder.append(details);
							builder.append(", ");
							builder.append(year);
							details = builder.toString();
						}
					} else if (hasYear) {
						StringBuilder builder = new StringBuilder();
						builder.append(details);
						builder.append(year);
						details = builder.toString();
					}

					title = details + ")";
				}

				// Only items that report a shareable URI get it appended, after a space.
				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Even a null item passes through the format string, with an empty argument.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Saves the request so it can resume later, then goes one of three ways. With storage
	 * permission held (0 is PERMISSION_GRANTED) it calls setAsRingtone at once; when the system
	 * advises a rationale it asks in a dialog first; otherwise it asks the system directly and
	 * onRequestPermissionsResult continues with the same code.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 is the OK button and -2 the cancel button; showConfirmDialog gives
						// both the same listener. OK asks the system with the saved code, anything
						// else drops the request.
						switch (which) {
							case -2:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Radio168750.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the same mapping
		// onRequestPermissionsResult uses and getRingtoneTypeName accepts.
		int ringtoneType;
		switch (requestCode) {
			case 1:
				this.setAsRingtone(itemIndex, 1);
				break;
			case 2:
				ringtoneType = 2;
				this.setAsRingtone(itemIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = 4;
				this.setAsRingtone(itemIndex, ringtoneType);
				break;
			default:
				break;
		}

		// Cleared only on the granted path; the other paths keep the values for the dialog or the
		// permission result.
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through: 86400000 (24 hours) from onRestart and normally from onCreate, 0 from onCreate
	 * while track info is shown. PlaylistManagerReceiver handles the manager's broadcasts.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.action.LOAD", (Uri) null, this, Radio168750_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168750_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Can be called from a task callback, so it clears the task fields at once and posts the
	 * dialog work to the main thread. There it removes progress dialog 3, fills the trackInfo
	 * fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio168750.this.removeDialog(3);
					String shoutcastText;
					// Statistics count only when not null and not the very object
					// ListenerStats.empty() returns; then a non-empty song title is added below
					// the item title after a blank line, and the status, listener counts, peak,
					// maximum and bitrate go one per line into the statistics text.
					if (stats != null && stats != ListenerStats.empty()) {
						String separator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							Radio168750.this.trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						} else {
							Radio168750.this.trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						builder.append(Radio168750.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(separator);
						builder.append(Radio168750.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						builder.append(separator);
						builder.append(Radio168750.this.getString(R.string.metadata_peak_listeners, stats.peakListeners));
						builder.append(separator);
						builder.append(Radio168750.this.getString(R.string.metadata_max_listeners, stats.maxListeners));
						builder.append(separator);
						builder.append(Radio168750.this.getString(R.string.metadata_bitrate, stats.bitrate));
						shoutcastText = builder.toString();
					} else {
						Radio168750.this.trackInfoTitle = item.title;
						shoutcastText = "";
					}

					Radio168750.this.trackInfoShoutcast = shoutcastText;
					// Cleared so onPrepareDialog hides those rows; only title, statistics and
					// description come from this path.
					Radio168750.this.trackInfoArtist = "";
					Radio168750.this.trackInfoAlbum = "";
					Radio168750.this.trackInfoYear = "";
					Radio168750.this.trackInfoDescription = item.description;
					// New info always opens scrolled to the top.
					Radio168750.this.trackInfoScrollY = 0;
					Radio168750.this.showingTrackInfo = true;
					Radio168750.this.showDialog(2);
					Radio168750.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which can be a different
	 * object, then saves it under PLAYLIST_MODE, the key getShuffleMode reads first. commit writes
	 * synchronously. An empty or null message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, going through the service's setter and saving under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service holds
	 * a playlist that does not match this.playlist but is the same as newPlaylist, the current
	 * index is carried over; a service holding an unrelated playlist is left untouched by the
	 * early return. A service without a playlist just receives the new one.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Index choice: keep the service's index if its item is still the service's
					// current item, else look the current item up in the new list, by item and
					// then by URI. Example: index 5 now points at another track, the current track
					// is found at 7, so 7 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the player state so the list rows and savePlaybackState see the service's
				// real state.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * OK and Cancel share one listener, told apart by the which argument; cancelling the dialog
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; otherwise play
	 * shows. Visibility 8 is GONE, so the two buttons swap in the same place.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingThisPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
				return;
			}
			this.pauseButton.setVisibility(8);
		}
	}

	/**
	 * Called from CacheSyncTask's background work; true only with a cache service, a non-empty
	 * name and an existing file at the service's cache path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestSettingsPermission uses for the write settings screen. If the
		// permission is now granted, a saved request moves on to the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands over this playlist and asks the service to play its current index (0 without a
	 * playlist). Pause and stop only forward the action. Previous and next go to the service when
	 * it plays this playlist; otherwise they only move this playlist's cursor and redraw the list,
	 * without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}

					intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else {
				RecyclerView.Adapter adapter;
				if (id == R.id.prev) {
					if (this.isPlayingThisPlaylist()) {
						intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					if (id == R.id.next) {
						if (this.isPlayingThisPlaylist()) {
							intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
							this.startService(intent);
							return;
						}

						if (this.playlist != null) {
							this.playlist.advance(Playlist.AdvanceMode.MANUAL);
							adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

							return;
						}

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}

					// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
					// ONE_TRACK, ALL_TRACKS and back to OFF, with a missing playlist or mode
					// counted as OFF.
					if (id == R.id.indicator_shuffle) {
						Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
						if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
							this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						} else {
							this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
						}
					} else if (id == R.id.indicator_repeat) {
						Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
						switch (repeatMode) {
							case OFF:
								this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
								break;
							case ONE_TRACK:
								this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
								break;
							case ALL_TRACKS:
								this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the playlist position and the group id the action, as
	 * onCreateContextMenu sets them. Group 6 opens track info, 1 to 3 set sounds, 4 shares, 11 to
	 * 19 work on caching and playback, and unknown groups or id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean restarted = false;
				outer:
				switch (groupId) {
					case 1:
						// Setting a sound needs the write settings permission first and the
						// storage permission second; when the first is missing the chain starts at
						// requestSettingsPermission and resumes in onActivityResult.
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.requestStoragePermission(1, itemId);
								return true;
							}

							this.requestSettingsPermission(1, itemId);
							return true;
						}
						// With the feature off, the break leads to the final return true, so the
						// click is still consumed.
						break;
					case 2:
						if (this.notificationSoundEnabled) {
							if (this.canWriteSettings()) {
								this.requestStoragePermission(2, itemId);
								return true;
							}

							this.requestSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmSoundEnabled) {
							if (this.canWriteSettings()) {
								this.requestStoragePermission(3, itemId);
								return true;
							}

							this.requestSettingsPermission(3, itemId);
							return true;
						}
						break;
					// The shared text falls back to the station label when the built text is
					// empty.
					case 4:
						if (this.shareEnabled) {
							if (this.playlist != null) {
								AudioItem selected = this.playlist.getItem(itemId);
								if (selected != null) {
									String text = this.buildNowPlayingText(selected);
									String shareText = text.length() == 0
											? this.getString(R.string.listening_to, StationLabels.getLabel(this, this.shareSourceId))
											: text;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							// Downloads the item and plays it when done. The play intent is
							// wrapped in a PendingIntent with a fresh IdGenerator code, so it does
							// not reuse another pending intent with the same code; a second
							// PendingIntent for reloading this playlist rides in it. Live streams
							// and items that cannot be downloaded are skipped.
							case 11:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = selected.title;
										Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", (Uri) null, this, AudioService.class);
										playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", currentPlaylist.id);
										}

										playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168750_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
										}

										Intent loadIntent = Radio168750_PlaylistManager.createLoadIntent(this, "Radio168750_playlist.json");
										playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoplayIntent != null) {
											// A bound cache service takes the download directly;
											// otherwise AudioCacheService is started with the same
											// data in extras. Either break leads to the shared
											// return true after the inner switch.
											if (this.audioCacheService != null) {
												this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
												break;
											}

											Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
											downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", autoplayIntent);
											this.startService(downloadIntent);
											break;
										}

										// getService returned null, so nothing could be scheduled.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break outer;
							// Queues a download without autoplay, again falling back to an intent
							// when the cache service is not bound.
							case 12:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.queueDownload(selected.uri);
											return true;
										}

										Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break outer;
							// Cancelling needs the bound cache service; there is no intent
							// fallback.
							case 13:
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										this.audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break outer;
							// Both groups simply play the item.
							case 14:
							case 15:
								this.playTrack(itemId);
								break;
							// Pause and stop act only when the item is the current track of the
							// playlist the service is playing, so playback of another playlist is
							// not touched.
							case 16:
								if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoResume(false);
									Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
									this.startService(pauseIntent);
									return true;
								}
								break outer;
							case 17:
								if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoResume(false);
									Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
									this.startService(stopIntent);
									return true;
								}
								break outer;
							// Restart: the current track is reset in the service and its stored
							// progress zeroed; any other track only has its progress zeroed, which
							// needs the cache service. The list is redrawn when something changed.
							case 18:
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.playerType = 3;
										this.audioService.setAutoResume(false);
										this.audioService.resetPlayback();
										if (this.audioCacheService != null) {
											this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
										}
										restarted = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
										restarted = true;
									}

									if (restarted) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							// Deletes the cached file directly or through a DELETE intent.
							case 19:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(selected.uri);
											return true;
										}

										Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break outer;
							default:
								return super.onContextItemSelected(menuItem);
						}

						// Groups 14 and 15 reach this through the plain break, as do the breaks
						// inside group 11.
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
				}
			} else if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Controls and list views are set up first, then saved state is restored, then the playlist is
	 * built or requested, since refreshAdapter works on recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio168750_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the id declared in the inflated layout instead of replacing it with
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				/* Something went wrong, attempt to hide the view stub. */
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list's own size does not depend on its items, so item changes need not resize it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// shareSourceId starts at -1 in each instance, so this picks the default station on every
		// creation.
		if (shareSourceId == -1) {
			shareSourceId = StationLabels.getDefaultId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// These key strings match the ones written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing track info for the load's max age below.
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification;
		Intent intent = this.getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh launch, so recreation after rotation does not start
			// the track again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A launch from the notification, or a recreation, requests no autoplay.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// While the manager is busy loading, this activity only recomputes its flags and shows
		// progress; otherwise it starts a load for an expandable playlist or builds a plain one at
		// once.
		if (!Radio168750_PlaylistManager.isBusyLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168750_track_types, R.array.Radio168750_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge;
				// maxAge is 86400000 ms (24 hours) normally and 0 while track info is showing or
				// being restored.
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.requestPlaylistLoad(maxAge);
			} else {
				// Non-expandable playlists are built here from the file, title, description and
				// type arrays, with shuffle from preferences and repeat OFF, and given straight to
				// the adapter.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio168750/radio_playlist_594675_389039_168750";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio168750_track_files, R.array.Radio168750_track_titles, R.array.Radio168750_track_descriptions, R.array.Radio168750_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// Recreated activities keep the flags restored from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168750_track_types, R.array.Radio168750_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Radio168750_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// 3 is the music stream, so the volume keys adjust playback volume.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 asks for the foreground colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: showDialog calls onCreateDialog once per id until removeDialog discards it,
	 * and onPrepareDialog on every show. Id 2 is the track info dialog and 3 the progress dialog
	 * shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup) null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// When a fetch is running, cancelling the progress stops it and removes
						// the dialog so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the toolbar (2 is always-show) when shareAction is set; the
	 * refresh item is kept only when needRefresh and captured for progress, replaying a progress
	 * request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the fetch and the blinker before dropping the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		if (this.timeBlinker != null) {
			this.timeBlinker.stop();
		}

		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * The handled flag decides whether super sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt from the resource
				// arrays.
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat choices need a playlist; without one the item goes to super.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text comes from the service when it has a track: listening_to around its
			// now-playing text, skipped when that text is the no_track string, plus a shareable
			// URI after a space. Otherwise the current playlist item is used, and the station
			// label is the last fallback.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, StationLabels.getLabel(this, this.shareSourceId))
						: text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// Stop is forwarded to the service; without a bound service the item is still
			// consumed.
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves list position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainedInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields on every show, and dialog 3 starts the fetch
	 * that later fills them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					} else {
						title = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				// Each info section (artist, album, year, statistics, description) has a heading,
				// a divider and a text; all three are shown (0) when the text is non-empty and set
				// to GONE (8) otherwise, so empty sections take no space.
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}

					if (artistLine != null) {
						artistLine.setVisibility(0);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}

					if (artistLine != null) {
						artistLine.setVisibility(8);
					}

					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}

					if (albumLine != null) {
						albumLine.setVisibility(0);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}

					if (albumLine != null) {
						albumLine.setVisibility(8);
					}

					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}

					if (yearLine != null) {
						yearLine.setVisibility(0);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}

					if (yearLine != null) {
						yearLine.setVisibility(8);
					}

					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						// The scroll is posted so it runs after the text is laid out; scrolling
						// earlier would have no content height to move through.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio168750.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Live streams get listener statistics unless their URI failed before, in which case
			// the dialog opens with empty statistics. Other items have their tags read from an
			// asset or from the stream URI.
			final AudioItem requestedItem = this.pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {
					if (this.isNewHtml(requestedItem.uri)) {
						this.pendingItem = requestedItem;
						StreamInfoTask.ResultListener statsCallback = new StreamInfoTask.ResultListener() {
							@Override
							public final void onResult(ListenerStats stats) {
								showTrackInfo(requestedItem, stats);
							}

							@Override
							public final void onError(String url, int code) {
								// The failed URI is remembered so that reopening info for the same
								// stream does not repeat a request that is known to fail. A network
								// failure may pass, so it is not remembered. onResult follows with
								// empty stats.
								if (code != StreamInfoTask.ERROR_IO) {
									lastBadHtml = requestedItem.uri;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(statsCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{requestedItem.uri});
						return;
					}
					this.showTrackInfo(requestedItem, ListenerStats.empty());
					return;
				}

				this.pendingItem = requestedItem;
				TrackInfoListener metadataCallback = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						// Read or not, the tags are not shown: the dialog shows the item's own
						// title and description.
						showTrackInfo(requestedItem, null);
					}
				};
				if (requestedItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					this.trackInfoTask = assetTask;

					try {
						String uri = requestedItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset path: "folder/uri" when the playlist has a non-empty folder, else
						// the URI alone; folder "music" and URI "a.mp3" give "music/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(requestedItem, null);
								}
							});
						}
						return;
					}
				}

				StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[]{requestedItem.uri});
				return;
			}

			// No item to fetch, so the progress dialog is removed on a later pass of the main
			// thread rather than inside its own prepare call.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to ringtone types 1, 2 and 4 for the saved item index; an empty
	 * result array from a cancelled prompt or a denial does nothing. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int itemIndex;
		int ringtoneType;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = this.pendingRequestType;
					ringtoneType = 1;
					this.setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = this.pendingRequestType;
					ringtoneType = 2;
					this.setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					itemIndex = this.pendingRequestType;
					ringtoneType = 4;
					this.setAsRingtone(itemIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Coming back to an expandable playlist checks the manager's status: EXPANDED rebuilds it from
	 * resources, SAVED reloads it with a 24 hour max age, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio168750_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is kept through a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when set, so a restored null means no fetch was running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll value is saved and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service once, guarded by both flags, with BIND_AUTO_CREATE so binding
	 * creates the service if needed. Each receiver is registered only when its field is null,
	 * matching onStop, which unregisters and clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", (Uri) null, this, AudioService.class);
			intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
			filter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
			filter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
			filter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// The playlist manager actions carry this activity's own prefix, so only its manager's
			// broadcasts match.
			IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateNowPlayingUi();
	}

	/**
	 * The playlist is saved unless the manager is already saving it. Clearing trackTitleView and
	 * seekBar makes them be looked up again and lets updateNowPlayingUi rewrite the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio168750_PlaylistManager.isBusySaving(this)) {
			this.savePlaylist();
		}

		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background colour was found, and the control bar keeps its colour.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Works only while the service plays this playlist. The title is written only when
	 * trackTitleView is null, which playTrack and onStop arrange. The time shows the position or
	 * "0:00", and when playing, progressUpdater is started one second later.
	 */
	private void updateNowPlayingUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes into the manager's static loaded-playlist slot before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.action.SAVE", (Uri) null, this, Radio168750_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168750_playlist.json");
		Radio168750_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as item id and the action as group id, which
	 * onContextItemSelected reads back. The info entry needs an item; the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Saves the request, then asks in a dialog; OK opens the system write settings screen for this
	 * package with request code 50, and onActivityResult resumes from there.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Reuses one toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * foregroundColor -1 takes the text colour of the toolbar theme, and if that attribute does
	 * not resolve the previous toolbarForeground stays. The background tint is derived from the
	 * foreground through the theme, or equals it when no theme resolves. SRC_IN keeps each icon's
	 * shape and replaces its colour with the tint.
	 */
	private void applyToolbarColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.toolbarForeground = foregroundColor;
			}
		} else {
			this.toolbarForeground = foregroundColor;
		}

		this.toolbarBackground = this.toolbarForeground;
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.toolbarBackground = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarForeground);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarForeground);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarForeground);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for ringtone type 1, each failure showing its own toast. Then SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the text in statusText so it survives recreation, then shows it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist to index even when nothing can play. The item comes from the adapter and
	 * playback needs the service; the play intent carries the index. Clearing trackTitleView lets
	 * updateNowPlayingUi rewrite the title; when not bound, the same intent is used to bind and
	 * the connection callback updates the UI instead.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
			intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case 1:
				nameRes = R.string.ringtone;
				break;
			case 2:
				nameRes = R.string.notification_sound;
				break;
			case 4:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(nameRes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio168750_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityTypeForAnalytics;
	}

	/**
	 * The manager gets a playlist built with the same path and modes but no resource arrays
	 * through its static slot, and the array ids as extras with SAVE_AFTER_EXPANDING set; the
	 * refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio168750_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio168750/radio_playlist_594675_389039_168750";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio168750_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168750_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168750_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168750_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168750_track_types);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168750_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * True only when the service holds a playlist that isSameAs this one; the receivers and UI
	 * updates rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Order: saved preference, then this playlist's mode, then the service's, then SEQUENTIAL. An
	 * unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getPrefs();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. The scroll position comes from
	 * the per-activity preferences that savePlaybackState writes, separate from the file getPrefs
	 * opens. The autoplay check mirrors onServiceConnected and runs only when both playlist and
	 * service exist.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168750));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			// Reached only when autoPlayTrack was set or autoPlayPending was true, so both
			// requests are spent.
			this.autoPlayPending = false;
		}
	}

	/**
	 * Named file seen by any code opening the same name; it holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * False for a null URI or for the last URI whose statistics request failed.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 the permission comes with installation, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Phone type 0 means no phone radio; a missing telephony manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Without the menu item yet, progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.progressWhenReady = pending;
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, TOKEN_FOR_PARENT_CHECK);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/** Brings the cache states of the playlist's items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the owner's fields directly.
		 */
		Radio168750 owner;

		/**
		 * Reconciles each playlist item's cache record with the files on disk and the player. A
		 * cached flag whose file is gone, or with caching off, is cleared; a DOWNLOADED record
		 * gets the flag when its file exists, else falls back to NONE. Returns whether anything
		 * changed; cancellation stops the loop early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = owner.playlist;
			boolean changed = false;
			if (currentPlaylist != null && owner.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() and the current-item block below is skipped.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, QUEUED downloadable non-live items are
								// queued again; PLAYING or STREAMING marks on anything but the
								// current item become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its record as it is.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										service = owner.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = owner.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									service = owner.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, so play states are left alone.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a finished, uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Each playlist manager broadcast is matched by action; a LOADED or EXPANDED playlist replaces
	 * this one with repeat OFF and the saved shuffle mode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so it compares with the old one: the
				// service adopts the new playlist when it had none or held the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio168750_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// A loaded playlist is saved again right away.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					// Resumes blinking when the service is paused on this playlist, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				return;
			}

			// Nothing saved to load, so the playlist is expanded from resources.
			if ("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Radio168750_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// No save here; expandPlaylist asked the manager to save after expanding.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
				return;
			}

			if (!"com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renmelin.popularacudedicatii.Radio168750.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, ending the refresh progress; an unknown
				// status name makes valueOf throw.
				String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
				intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and pause button, stops blinking and resets progress;
				// Stopped resets progress, shows play and blanks a title other than no_track;
				// Playing refreshes the UI, which restarts progressUpdater; Paused shows play and
				// starts blinking. The list is redrawn afterwards so row states change.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(0);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(0);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(0);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// A new text arriving while stopped blanks the title unless it already shows
					// no_track; an empty or missing text shows no_track. Example: stopped with
					// title "Song" and text "Song 2" gives "".
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line.
				String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
