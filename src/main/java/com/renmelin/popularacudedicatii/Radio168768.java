/*
 * Runs one radio playlist screen. Tracks are listed in a RecyclerView, commands go to AudioService
 * as start-service intents, and the service's state comes back as local broadcasts handled by
 * AudioServiceReceiver. The playlist is either built at once from array resources or, when
 * expandable, loaded, expanded and saved as a JSON file by Radio168768_PlaylistManager, whose
 * results arrive through PlaylistManagerReceiver. onStart binds the service and registers both
 * receivers and onStop undoes this, so broadcast updates arrive only between those calls. Track
 * info runs from a progress dialog (id 3), which starts an async lookup whose callback fills the
 * trackInfo fields and shows the info dialog (id 2).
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
import android.net.Uri;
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
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener: refreshAdapter passes it to
 * PlaylistAdapter, and onClick, onItemClick and onCreateContextMenu are the entry points for user
 * actions on the controls and rows.
 */
public class Radio168768
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.OnItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	/**
	 * Passed to parentChecker in isParentReachable.
	 */
	private static final String TOKEN_FOR_PARENT_CHECK = "material";

	private static final String activityTypeForAnalytics = "Radio";

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour from the toolbar swatch, painted onto the controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
	 * receivers compare it with the no_track string to decide whether the title may be blanked.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most uses check it for null, because
	 * user actions and broadcasts can come before the connection is made.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved across recreation and reset to 0
	 * whenever new info is shown, so a new track opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog. The callbacks set it before showDialog(2), it is saved and
	 * restored with the instance state, and an empty field hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3) and cleared when the
	 * lookup ends or is cancelled; onSaveInstanceState stores it so that recreation restarts the
	 * lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so that the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI recorded by StatsCallback.onError for error codes -3 and -1. isNewHtml then turns down a
	 * new stats lookup for that URI, and the item is shown with empty stats instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources need expanding by the playlist manager. It decides whether
	 * onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. Playback of track 0 is
	 * started once by whichever of onServiceConnected or refreshAdapter finds both the playlist
	 * and the service first.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which happens only when needRefresh
	 * is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
	 * replays it, and it is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog should be up. Its OK and cancel handlers clear it, and onCreate
	 * uses it to pick a zero maximum age for the playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not chosen yet. onCreate fills in the default from StationLabels, and share text
	 * falls back to that label.
	 */
	int shareSourceId = -1;
	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
	 * queuing several.
	 */
	private Toast toast = null;
	/**
	 * Tint and text colour for the control views until applyToolbarColors replaces it.
	 */
	private int toolbarForeground = -536870913;
	/**
	 * serviceBound is set only when the connection is made, while serviceBinding is set as soon as
	 * bindService is called. Together they keep onStart from binding twice while a bind is still
	 * pending, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean shareEnabled = true;
	private boolean shareAction = true;
	/**
	 * Phase of the pause blink, flipped on each timeBlinker tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity. The track-info code posts UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation. -1
	 * means none, and it is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. The null checks below cover a
			// reference that is empty.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Redraws the title, time and buttons now that the service is known, since onStart's
			// call found no service.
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
				// A non-empty service playlist that isSameAs ours is adopted as the object in use,
				// so index and state match what is playing. A non-empty different playlist is left
				// alone, so another screen's playback is not taken over. A null or empty one is
				// replaced with ours.
				Playlist servicePlaylist = audioService.getPlaylist();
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
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit index wins over autoPlayPending. Both are cleared whether or not
				// playback started, so a later reconnect does not fire autoplay again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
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
	/**
	 * Each tick swaps the time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
	 * view's layout space, so the controls do not shift while blinking.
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
	 * Shows the service position and posts itself again after 1000 ms, but only while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 means none is
	 * known and shows as "0:00".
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

				// With no seek bar, the same loop runs on the time view alone.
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
	 * Builds the share text for one item as the title, then any artist, album and year in
	 * parentheses joined by ", ", then the URI if it is shareable. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)", and year alone gives "Song (1999)". With
	 * no title only the URI is used. The result is always wrapped in the listening_to format.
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

				if (item.hasShareableUri()) {
					// A space separates the title and the URI only when the title is non-empty.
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

		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with a maximum age. The result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.LOAD", (Uri) null, this, Radio168768_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168768_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a live-stream lookup from StatsCallback, or at once from onPrepareDialog when the URI
	 * last failed. The task and item are cleared first so that a save during the post does not
	 * restart the lookup. The UI work is posted through handler.
	 */
	private void updateTrackInfoUIAndView(final AudioItem item, final ListenerStats stats) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio168768.this.removeDialog(3);
					String shoutcastText;
					// The identity check lets the path that skips the lookup, which passes
					// ListenerStats.empty() itself, show just the title and description.
					if (stats != null && stats != ListenerStats.empty()) {
						String separator = System.getProperty("line.separator");
						// A non-empty stream song title is added below the item title after a
						// blank line.
						if (stats.getSongTitle().length() > 0) {
							Radio168768.this.trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						} else {
							Radio168768.this.trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// A non-zero status is shown as online. Each listener, peak, maximum and
						// bitrate figure follows on its own line.
						builder.append(Radio168768.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(separator);
						builder.append(Radio168768.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						builder.append(separator);
						builder.append(Radio168768.this.getString(R.string.metadata_peak_listeners, stats.peakListeners));
						builder.append(separator);
						builder.append(Radio168768.this.getString(R.string.metadata_max_listeners, stats.maxListeners));
						builder.append(separator);
						builder.append(Radio168768.this.getString(R.string.metadata_bitrate, stats.bitrate));
						shoutcastText = builder.toString();
					} else {
						Radio168768.this.trackInfoTitle = item.title;
						shoutcastText = "";
					}

					Radio168768.this.trackInfoShoutcast = shoutcastText;
					Radio168768.this.trackInfoArtist = "";
					Radio168768.this.trackInfoAlbum = "";
					Radio168768.this.trackInfoYear = "";
					Radio168768.this.trackInfoDescription = item.description;
					Radio168768.this.trackInfoScrollY = 0;
					Radio168768.this.showingTrackInfo = true;
					Radio168768.this.showDialog(2);
					Radio168768.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: its task and item are let go, so nothing of it is left to fire.
	 */
	void cancelTimersForTrackInfo() {
		this.trackInfoTask = null;
		this.pendingItem = null;
	}

	/**
	 * This station's data has no cover art, so once the fields are filled only the tags the file
	 * does not have are settled, as empty strings.
	 */
	void createCoverArtURL() {
		if (this.trackInfoArtist == null) {
			this.trackInfoArtist = "";
		}
		if (this.trackInfoAlbum == null) {
			this.trackInfoAlbum = "";
		}
		if (this.trackInfoYear == null) {
			this.trackInfoYear = "";
		}
	}

	/**
	 * The popup's restore of an earlier scroll position is dropped: new track info is shown from
	 * its top.
	 */
	void cancelTimersForTrackInfoPopUp() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Sets the mode on both our playlist and the service's one, because they may be separate
	 * objects. It is then stored by enum name, which getShuffleMode turns back with valueOf, and a
	 * toast shows only for a non-empty message.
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
	 * Unlike shuffle, the service gets the mode through its own setter. It is also stored by name
	 * under REPEAT_MODE.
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
	 * Hands a newly loaded or expanded playlist to the service and carries over where playback is.
	 * If the service has no playlist, the new one is set directly.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist already matches ours, only the state is copied. When
				// it is a different playlist altogether, the method returns without touching the
				// service.
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept if it still points at the current item.
					// Otherwise the item is searched for in the new list, first as an item and
					// then by URI. For example, a current track that moved from row 4 to row 6
					// gives index 6.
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

					// An index of -1, or one out of range, leaves the new playlist's position
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * The pause button shows only when the service is playing this playlist, and the play button
	 * shows otherwise. GONE (8) on the other button lets one button take the slot at a time. Each
	 * view is looked up lazily on first use.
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

					if (id == R.id.indicator_shuffle) {
						Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
						if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
							this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						} else {
							this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
						}
					} else if (id == R.id.indicator_repeat) {
						// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a
						// null mode counts as OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				switch (groupId) {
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
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					// The item is stored before showDialog(3), because onPrepareDialog reads it to
					// start the lookup.
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio168768_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one from the stub.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (shareSourceId == -1) {
			shareSourceId = StationLabels.getDefaultId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info counts as being restored when the dialog was showing, or when a lookup
			// was still pending at save time.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
			// The launch extra is read only on first creation, so a rotation does not replay the
			// autoplay.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is not already loading, an expandable playlist is loaded with a 24-hour
		// maximum age (86400000 ms = 24 × 60 × 60 × 1000), or with 0 when track info is being
		// shown or restored. A non-expandable playlist is built at once from the resource arrays.
		if (!Radio168768_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168768_track_types, R.array.Radio168768_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge;
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio168768/radio_playlist_594675_389039_168768";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio168768_track_files, R.array.Radio168768_track_titles, R.array.Radio168768_track_descriptions, R.array.Radio168768_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// A load is already running, so its broadcast will supply the playlist. Only the flags
			// are set on a fresh start, and progress shows while the manager is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168768_track_types, R.array.Radio168768_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Radio168768_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Stream 3 is the music stream, so the hardware volume keys set music volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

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
				this.savePlaybackState();
				this.expandPlaylist();
				handled = true;
				break;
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
			case R.id.share: {
				String text = "";
				// With a current track the service's now-playing text is used, and a shareable URI
				// follows it after a space. Otherwise the text is built from the playlist's
				// current item, and an empty result falls back to the station label.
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

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
	}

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
						// The scroll is posted, so it runs after the dialog's layout and the
						// restored offset can take effect.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio168768.this.trackInfoScrollY);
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
			// A live stream not marked as last failed gets a StreamInfoTask for listener stats,
			// and one marked as failed is shown at once with empty stats. An asset is read through
			// a file descriptor, and any other item through StreamMetadataTask on its URI.
			final AudioItem requestedItem = this.pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLiveStream()) {
					if (this.isNewHtml(requestedItem.uri)) {
						this.pendingItem = requestedItem;
						StatsCallback statsCallback = new StatsCallback(this, requestedItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(statsCallback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{requestedItem.uri});
						return;
					}
					this.updateTrackInfoUIAndView(requestedItem, ListenerStats.empty());
					return;
				}

				this.pendingItem = requestedItem;
				MetadataCallback metadataCallback = new MetadataCallback(this, requestedItem);
				if (requestedItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					this.trackInfoTask = assetTask;

					try {
						String uri = requestedItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder "music" and URI "a.mp3" open "music/a.mp3", and a null
						// or empty folder opens "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// If the asset cannot be opened, the lookup is dropped and only the title
						// and description are shown.
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new FallbackTrackInfo(this, requestedItem));
						}
						return;
					}
				}

				StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[]{requestedItem.uri});
				return;
			}

			// Nothing is pending, for example after recreation once the info was already shown, so
			// the progress dialog is removed on the next loop, with a toast that no info was got.
			if (this.handler != null) {
				this.handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio168768_PlaylistManager.readStatus(this);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

	@Override
	protected void onStart() {
		super.onStart();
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

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio168768_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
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
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(foregroundColor);
	}

	/**
	 * Acts only when the service holds this playlist. The title is rewritten only while the cached
	 * title view is null, which playTrack and onStop arrange. The progress loop restarts when the
	 * service is playing.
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
	 * The playlist goes to the manager through setLastPlaylist, since the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.SAVE", (Uri) null, this, Radio168768_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168768_playlist.json");
		Radio168768_PlaylistManager.setLastPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
	}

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

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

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

	/**
	 * Finds the time view lazily and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * -1 resolves the text colour of the toolbar theme; when that attribute is missing, the
	 * previous colour is kept. SRC_IN tints only the drawn shape of the play, pause and stop
	 * icons.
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
	 * statusText is stored even when the view is missing, so the title survives recreation.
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
	 * Moves the playlist cursor first, then takes the item from the adapter. No adapter, or an
	 * index with no item, sends nothing. The title view is cleared so that updateNowPlayingUi
	 * writes the new title; when not bound yet, the service is bound with the same intent and
	 * onServiceConnected refreshes the UI.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio168768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityTypeForAnalytics;
	}

	/**
	 * Gives the manager a template playlist with this path and these modes, plus the resource
	 * arrays to expand from, and asks it to save afterwards. Progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio168768_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio168768/radio_playlist_594675_389039_168768";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio168768_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168768_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168768_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168768_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168768_track_types);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168768_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * True when the service's playlist isSameAs ours. It says nothing about whether playback is
	 * running.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * The stored preference wins. Without one, the mode comes from our playlist, then from the
	 * service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
	 * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
	 * "listIndex" (0 by default). Pending autoplay follows the same rule as onServiceConnected,
	 * and it is left for that method when the service is not connected yet.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168768));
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

			this.autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes, separate from the activity's own getPreferences file,
	 * which keeps the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * False for a null URI or for the URI that last failed a stats lookup.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
	 * the playlist's player state name and current index.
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
	 * Expands the refresh item when it exists. Otherwise it records the request, so that
	 * onCreateOptionsMenu can show the progress once the menu is built.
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

	/**
	 * Collapses the refresh item when present and drops any request still waiting for the menu.
	 */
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

	/**
	 * Holds the activity and item for a live-stream lookup. Results go to
	 * updateTrackInfoUIAndView. Error codes -3 and -1 record the returned value in lastBadHtml,
	 * and other codes are ignored.
	 */
	private static final class StatsCallback implements StreamInfoTask.ResultListener {
		final Radio168768  outer;
		final AudioItem    item;

		StatsCallback(Radio168768 radio, AudioItem audioItem) {
			super();
			this.outer   = radio;
			this.item    = audioItem;
		}

		@Override
		public final void onResult(ListenerStats stats) {
			outer.updateTrackInfoUIAndView(item, stats);
		}

		@Override
		public final void onError(String result, int errorCode) {

			switch (errorCode) {
			case -3:
				outer.lastBadHtml = result;
				break;

			case -1:
				outer.lastBadHtml = result;
				break;
			}
		}
	}

	/**
	 * Receives tag metadata for a file or stream. It takes down the progress dialog and ends the
	 * lookup, then fills the fields from the info, or with empty tags when the info is null. Stats
	 * stay empty, and the info dialog opens from the top.
	 */
	private static final class MetadataCallback implements TrackInfoListener {

		final Radio168768  outer;
		final AudioItem    item;

		MetadataCallback(Radio168768 radio, AudioItem audioItem) {
			super();
			this.outer   = radio;
			this.item    = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.cancelTimersForTrackInfo();

			outer.trackInfoTitle       = item.title;
			if (null != info) {
				outer.trackInfoArtist      = info.artist;
				outer.trackInfoAlbum       = info.album;
				outer.trackInfoYear        = info.year;
			}
			else {
				outer.trackInfoArtist      = "";
				outer.trackInfoAlbum       = "";
				outer.trackInfoYear        = "";
			}
			outer.trackInfoShoutcast   = "";
			outer.trackInfoDescription = item.description;

			outer.createCoverArtURL();

			outer.showingTrackInfo = true;
			outer.cancelTimersForTrackInfoPopUp();
			outer.showDialog(2);
		}
	}

	/**
	 * Posted when an asset cannot be opened. It shows the item's title and description with empty
	 * tags and stats.
	 */
	private static final class FallbackTrackInfo implements Runnable {
		final Radio168768  outer;
		final AudioItem    item;

		FallbackTrackInfo(Radio168768 radio, AudioItem audioItem) {
			super();
			this.outer   = radio;
			this.item    = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.cancelTimersForTrackInfo();
			outer.cancelTimersForTrackInfoPopUp();

			outer.trackInfoTitle       = item.title;
			outer.trackInfoArtist      = "";
			outer.trackInfoAlbum       = "";
			outer.trackInfoYear        = "";
			outer.trackInfoShoutcast   = "";
			outer.trackInfoDescription = item.description;

			outer.createCoverArtURL();

			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item. It removes the progress dialog and
	 * reports that no info could be got.
	 */
	private static final class TrackInfoErrorToast implements Runnable {
		final Radio168768  outer;

		TrackInfoErrorToast(Radio168768 radio) {
			super();
			this.outer   = radio;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the playlist manager's results. Whether the service follows our playlist is checked
	 * before the swap: it follows when it has none or the same one. The repeat mode is reset to
	 * OFF and the stored shuffle mode is applied again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio168768_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// A loaded playlist is saved back; the expanded branch below skips this
					// because the expand request already asked for a save.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					// Resumes the pause blink when the newly loaded playlist is the service's
					// paused one.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				return;
			}

			if ("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Radio168768_PlaylistManager.getLastPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
				return;
			}

			// Only ERROR reaches this branch. An ERROR_EXPANDING status hides the progress, and
			// other statuses do nothing.
			if (!"com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renmelin.popularacudedicatii.Radio168768.PlaylistManager.broadcast.ERROR".equals(action)) {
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
	 * Reflects service broadcasts on screen, ignoring all of them unless the service holds this
	 * playlist.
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
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows the pause button, stops the blink with the time visible, and
					// zeroes the progress. Stopped does the same with the play button and blanks
					// the title unless it shows no_track.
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

				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is absent.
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
				// An empty or missing text shows no_track. While the service is stopped, new text
				// is replaced by "" unless the title shows no_track, so the blank left by a stop
				// stays.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			// Only ERROR reaches this branch, and a non-null message replaces the track title.
			if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
