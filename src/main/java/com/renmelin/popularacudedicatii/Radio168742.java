/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio168742_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver mirrors player broadcasts into the play/pause
 * buttons, the title line and the elapsed time, but only while the service is playing this
 * activity's playlist. onStart binds the service and registers both receivers, and onStop undoes
 * this and saves the playlist. Track details come from a progress dialog (id 3) that starts a
 * background lookup, whose result fills the trackInfo fields and opens the info dialog (id 2);
 * these fields survive recreation through the instance-state bundle.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as the click target for the player buttons, the list rows and the row context menus; the
 * row position is the only data the adapter hands back.
 */
public class Radio168742 extends AndromoActivity implements 
	View.OnClickListener,
	PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Both are set in onCreate; layoutManager also gives savePlaybackState the first fully visible
	 * row to store.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * autoPlayPending asks for track 0 to start once both the service and the playlist are ready;
	 * refreshSpinning records that the refresh action should be expanded once the menu exists;
	 * needRefresh keeps the refresh item in the menu; playlistExpandable selects the
	 * manager-driven load, save and expand path.
	 */
	private boolean autoPlayPending, refreshSpinning, needRefresh, playlistExpandable;
	private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private boolean shareAllowed = true;

    private boolean timeBlinkOn = false;
    /**
     * A live stream whose uri equals this value skips the network lookup and shows only its title;
     * with this null, any non-null uri counts as new.
     */
    volatile String lastBadHtml;

	/**
	 * Set while the info dialog is open and cleared by its OK and cancel handlers; it is saved so
	 * a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text for the info dialog's sections; onPrepareDialog hides a section whose value is null or
	 * empty, and the scroll offset is reapplied when the dialog is shown again.
	 */
	String trackInfoTitle, trackInfoDescription, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched and the task fetching them; both are cleared when
	 * the result arrives, on cancel and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ImageButton playButton, pauseButton, stopButton;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView timeCurrentView, trackTitleView;
    private String statusText;

    /**
     * serviceBinding keeps onStart from issuing a second bind while one is still pending; both
     * flags are reset together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Index of a track to start once the service connects, taken from the launch intent; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;

    private int accentColorLight = 0xDFFFFFFF;
    private int accentColor;

    private AudioService audioService;
    private Playlist playlist;
    /**
     * Chosen in onCreate from StationLabels' default; its label is the share text of last resort.
     */
    int listenerSourceId = -1;

    private boolean shareVisible = true;
    /**
     * Created on the activity's thread, so runnables posted from lookup results run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused so each new message replaces the text of the last one instead of
     * stacking.
     */
    private Toast statusToast = null;

    /**
     * Keys under which onSaveInstanceState stores the fields that onCreate reads back.
     */
    private static final String TRACE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String TRACE_GETTING_INFO = "GettingTrackInfo";
    private static final String TRACE_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACE_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACE_INFO_YEAR = "TrackInfoYear";
    private static final String TRACE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACE_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACE_STATUS_TEXT = "StatusText";
    private static final String TRACE_LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACE_PROGRESS_READY = "StartProgressWhenActionReady";
	private static final String TRACE_NEED_REFRESH = "NeedRefreshAction";
	private static final String TRACE_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Connects the activity to the service: it adopts the service's copy of a matching playlist or
	 * hands over its own, then runs any auto-play that was requested.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the binder's reference; the result can still be null,
			// so later steps check audioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
            syncPlaybackUi();
            // Start blinking the time while paused.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinkController != null)
                    blinkController.start();
            }
            // The UI copy is replaced only when the service holds a non-empty list the same as
            // ours, so the index and state shown come from the player; a non-empty different list
            // is left alone, and only a null or empty one is overwritten with this activity's
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist != null && newPlaylist.size() != 0) {
                    if(playlist.isSameAs(newPlaylist)) {
                        // The service is playing this playlist. Use its copy for the UI.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else {
                    // Copy the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
				// Auto-play never interrupts a service that is playing, nor restarts a paused
				// service on this same list; it goes ahead when the service is stopped, or paused
				// on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the intent wins over the default track 0, and both
				// requests are cleared so auto-play happens once; the return skips the track 0
				// branch.
				if(autoPlayTrack >= 0) {
					if(canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
                    return;
                }
				if(autoPlayPending) {
					if(canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy drops
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started on pause
	 * and stopped, with the view forced visible, on the other player states.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView == null)
				return;
			timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
			timeBlinkOn = !timeBlinkOn;
		}
	});

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so it ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null)
                return;
            // Update timer until playback stops.
            int position;
            // A position of -1 means the service has none; the bar is still given -1 and the text
            // shows "0:00". seekBar is only looked up when a Stopped broadcast arrives, so the
            // else branch is the common path.
            if(seekBar != null) {
                position = audioService.getPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                position = audioService.getPosition();
                if(position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * statusText keeps the last title so it can be saved and restored; the view is found lazily
     * because onStop and playTrack set it back to null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Every UI update from the service goes through this check, so a service busy with another
     * activity's list never changes this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pulls title, time and button state from the service, for use after binding, after a track
     * starts and when a new playlist arrives.
     */
    private void syncPlaybackUi() {
        // Sync UI with the player, but only if this playlist is the one being played.
        if(audioService == null || !isPlayingThisPlaylist())
            return;
        if(audioService.hasTrack()) {
            // The title is only filled when the view reference was cleared, as after onStop or
            // playTrack; otherwise broadcasts keep it current.
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            String text = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
            setTimeText(text);
            if(audioService.isPlaying()) {
                // Start progress timer.
                if(timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        // Update buttons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Builds the share line for an item. With title "Song", artist "A", no album and year "1999"
	 * the parenthesis reads "Song (A, 1999)"; with no title the uri alone is used, and the whole
	 * line goes into the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String line = "";
		// A null item still yields the format string, filled with an empty line.
		if(item == null)
			return getString(R.string.listening_to, line);
		if(item.title == null || item.title.length() <= 0) {
			if(item.uri != null && item.uri.length() > 0)
				line = item.uri;
		}
		else {
			String artist = item.artist, album = item.album, year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			// Each present tag joins the parenthesis, separated by ", " only when something
			// precedes it; with none present the title stands alone.
			if(!hasArtist && !hasAlbum && !hasYear)
				line = item.title;
			else {
				line = item.title + " (";
				if(hasArtist) {
					line += artist;
					if(hasAlbum) {
						line += ", " + album;
						if(hasYear)
							line += ", " + year;
					}
					else {
						if(hasYear)
							line += ", " + year;
					}
				}
				else {
					if(hasAlbum) {
						line += album;
						if(hasYear)
							line += ", " + year;
					}
					else {
						if(hasYear)
							line += year;
					}
				}
				line += ")";
			}
			// The address is appended only to titled items; an untitled item already shows its
			// uri.
			if(item.hasShareableUri()) {
				// Append the item's address.
				if(!line.isEmpty())
					line += " ";
				line += item.uri;
			}
		}
		return getString(R.string.listening_to, line);
	}

	/**
	 * Returns true for a non-null html that differs from lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Receives live-stream listener stats, or the empty stats object, and prepares the info dialog
	 * for a stream. The task and item are released at once, and the dialog work is posted to the
	 * handler so it runs on the UI thread.
	 */
	void handleStreamInfo(AudioItem item, ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			final AudioItem infoItem = item;
			final ListenerStats infoStats = stats;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty stats object is matched by reference; either way the dialog then
					// shows just the item's title.
					if(infoStats == null || infoStats == ListenerStats.empty())
					{
						trackInfoTitle							= infoItem.title;
						trackInfoShoutcast			= "";
					}
					else
					{
						String br = System.getProperty("line.separator");
						// A current song title is placed under the stream title after a blank
						// line, e.g. "My Radio", blank line, "Artist - Song".
						trackInfoTitle							= (infoStats.getSongTitle().length() > 0 ? infoItem.title + br + br + infoStats.getSongTitle() : infoItem.title);
						// Each listener figure goes on its own line, separated by the system line
						// separator.
						trackInfoShoutcast			= getString(infoStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ br + getString(R.string.metadata_current_listeners, infoStats.currentListeners, infoStats.uniqueListeners)
										+ br + getString(R.string.metadata_peak_listeners, infoStats.peakListeners)
										+ br + getString(R.string.metadata_max_listeners, infoStats.maxListeners)
										+ br + getString(R.string.metadata_bitrate, infoStats.bitrate);
					}
					// Streams carry no file tags, so these sections stay hidden in the dialog.
					trackInfoArtist			= "";
					trackInfoAlbum			= "";
					trackInfoYear			= "";
					trackInfoDescription		= infoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Opens the info dialog; onPrepareDialog copies the fields just set into its
					// views.
					showDialog(2);
                    hasNewHtml(infoItem.uri);
				}
			});
		}
	}

	/**
	 * New track info is shown from its top.
	 */
	void rewindAnimation() {
		trackInfoScrollY = 0;
	}

	/**
	 * Tags the file does not have are held as empty strings.
	 */
	void checkTrackInfoAvailability() {
		if(trackInfoArtist == null)
			trackInfoArtist = "";
		if(trackInfoAlbum == null)
			trackInfoAlbum = "";
		if(trackInfoYear == null)
			trackInfoYear = "";
	}

	/**
	 * The lookup is over: its task and item are let go, as handleStreamInfo does for stats.
	 */
	void stopAnimation() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Sets up the controls and the list, restores saved state, and either builds the playlist at
	 * once or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio168742_activity_title);
		// The radio control bar is inflated into the stub; a stub that yields no view is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With the inflated id set to -1 the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Buttons are looked up only when not already held, and all clicks go to onClick.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(listenerSourceId == -1)
			listenerSourceId = StationLabels.getDefaultId(this);
		// True if a track info dialog was showing or being prepared.
		boolean infoDialogPending;
		// When a lookup was in progress (pendingItem saved), the info dialog counts as pending
		// even if it was not yet showing.
		if(savedInstanceState != null) {
			infoDialogPending = savedInstanceState.getBoolean(TRACE_SHOWING_INFO);
			showingTrackInfo = infoDialogPending;
			lastBadHtml = savedInstanceState.getString(TRACE_LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(TRACE_GETTING_INFO);
			if(pendingItem != null)
				infoDialogPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACE_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACE_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACE_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACE_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACE_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACE_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACE_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(TRACE_STATUS_TEXT);
			// Restoring through setTrackTitle also writes the text into the title view.
			if(statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(TRACE_PROGRESS_READY);
			needRefresh = savedInstanceState.getBoolean(TRACE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(TRACE_IS_EXPANDABLE);
		}
		else
			infoDialogPending = false;
		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null) {
			// The auto-play extras only count on a fresh start, so a rotation does not restart
			// playback; a launch from the notification never starts track 0.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// If the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file, and any other playlist is built at once from resource arrays.
		if(!Radio168742_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio168742_track_types, R.array.Radio168742_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// A maximum age of 86,400,000 ms, one day, is sent normally, and 0 when a track
				// info dialog is showing or pending.
				startPlaylistLoad(!showingTrackInfo && !infoDialogPending ? 86400000L : 0L);
			}
			else {
				// The playlist comes straight from the title, file, description and type arrays,
				// with shuffle from the saved preference and repeat off.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio168742/radio_playlist_594675_389039_168742";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio168742_track_files,
						R.array.Radio168742_track_titles, R.array.Radio168742_track_descriptions,
						R.array.Radio168742_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateListAdapter();
			}
		}
		else {
			// The manager is already busy: the flags are worked out again only on a fresh start,
			// and an expansion in progress shows the refresh spinner.
			if(savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168742_track_types, R.array.Radio168742_track_files);
			if(Radio168742_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// -1 makes applyToolbarColors take its colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and the blink timer; the service was already unbound in onStop, so only
	 * the reference is dropped here.
	 */
	@Override
	protected void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if(blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
		super.onDestroy();
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
    }

    /**
     * Builds a row's context menu; the row position is used as the item id so
     * onContextItemSelected can recover it, and the group id tells the actions apart (6 track
     * info, 4 share).
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only for a real item; share is added whenever sharing is
            // allowed.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * A true argument, as callers pass for Preparing and Playing, shows pause and hides play, but
     * only while this playlist is the one in the service; any other case shows play.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean pausing = (paused && isPlayingThisPlaylist());
        ImageButton button;

        button = playButton;
        if(button == null) {
            button = (ImageButton)findViewById(R.id.play);
            playButton = button;
        }
        if(button != null) {
            if(pausing)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(View.VISIBLE);
        }

        button = pauseButton;
        if(button == null) {
            button = (ImageButton)findViewById(R.id.pause);
            pauseButton = button;
        }
        if(button != null) {
            if(pausing)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

	/**
	 * Dispatches context actions by group id, with the item id taken as the row position; -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextId = item.getItemId();
		if(contextId == -1)
			return super.onContextItemSelected(item);
		int position = contextId;
		int parentId = item.getGroupId();
		Intent intent = null;
		switch(parentId) {
			case 4: {
				if(!shareAllowed)
					break;
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						// describeItem always returns the formatted listening_to string, so the
						// item's own text is what gets shared here.
						String text = describeItem(audioItem);
						if(text.length() == 0)
							text = getString(R.string.listening_to, StationLabels.getLabel(this, listenerSourceId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if(intent != null) {
					startActivity(intent);
					return true;
				}
				break;
			}
			// Track info only records the item and opens the progress dialog; onPrepareDialog
			// starts the lookup.
			case 6: {
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Creates the managed dialogs: 2 shows track details and 3 is the spinner shown during a
	 * lookup.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            }
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
						// Closing the dialog in either way clears the flag, so a recreated
						// activity does not reopen it.
						showingTrackInfo = false;
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
            .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one; with no task running, the dialog simply
                        // closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

	/**
	 * Stores in the activity's own preferences the first fully visible row (0 when none is), plus
	 * the player state and current index when a playlist exists.
	 */
	private void savePlaybackState() {
        if(layoutManager == null)
			return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(position == -1)
			position = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null)
			return;
		editor.putInt("listIndex", position);
		if(playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

    @Override
    protected void onPause() {
		super.onPause();

		savePlaybackState();
	}

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * lookup that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
				// Nothing is filled unless info is meant to be shown and the dialog view exists.
				if(!showingTrackInfo || trackInfoView == null)
					return;
                {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each section is a heading, a divider and a text; all three are shown or
                    // hidden together by whether the value is non-empty.
                    View line1 = trackInfoView.findViewById(R.id.artist_heading),
                                    line2 = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if(line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if(view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(line1 != null)
                            line1.setVisibility(View.GONE);
                        if(line2 != null)
                            line2.setVisibility(View.GONE);
                        if(view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    line1 		= trackInfoView.findViewById(R.id.album_heading);
                    line2 		= trackInfoView.findViewById(R.id.album_line);
                    view			= (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if(line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if(view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(line1 != null)
                            line1.setVisibility(View.GONE);
                        if(line2 != null)
                            line2.setVisibility(View.GONE);
                        if(view != null)
                            view.setVisibility(View.GONE);
                    }
                    line1 		= trackInfoView.findViewById(R.id.year_heading);
                    line2 		= trackInfoView.findViewById(R.id.year_line);
                    view			= (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if(line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if(view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(line1 != null)
                            line1.setVisibility(View.GONE);
                        if(line2 != null)
                            line2.setVisibility(View.GONE);
                        if(view != null)
                            view.setVisibility(View.GONE);
                    }
                    line1 		= trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 		= trackInfoView.findViewById(R.id.shoutcast_line);
                    view			= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if(line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if(view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(line1 != null)
                            line1.setVisibility(View.GONE);
                        if(line2 != null)
                            line2.setVisibility(View.GONE);
                        if(view != null)
                            view.setVisibility(View.GONE);
                    }
                    line1 		= trackInfoView.findViewById(R.id.description_heading);
                    line2 		= trackInfoView.findViewById(R.id.description_line);
                    view			= (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(line1 != null)
                            line1.setVisibility(View.VISIBLE);
                        if(line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if(view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                final ScrollView scroll = scrollView;
                                // The scroll is posted so it runs after the text has been laid
                                // out; without that the offset could exceed the content height and
                                // be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(line1 != null)
                            line1.setVisibility(View.GONE);
                        if(line2 != null)
                            line2.setVisibility(View.GONE);
                        if(view != null)
                            view.setVisibility(View.GONE);
                    }
                }
            break;
            // Live streams fetch listener stats, asset files and other files fetch tags; each
            // result comes back through a listener that ends up showing dialog 2.
            case 3:
                AudioItem audioItem = pendingItem;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // A stream whose uri is not new skips the network and shows its title
                        // only, through the same handler as real results.
                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoResultListener listener = new StreamInfoResultListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            handleStreamInfo(audioItem, ListenerStats.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback(this, audioItem);
                        // Asset files are read through a descriptor from the app's assets, with
                        // the path made relative to the playlist's folder, e.g. folder "music" and
                        // uri "a.mp3" give "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                String assetsPath = playlist != null ? playlist.folder : null;
                                if (assetsPath != null && !"".equals(assetsPath)) {
                                    filename = assetsPath + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch(IOException ex) {
                                // When the asset cannot be opened the lookup is abandoned and a
                                // runnable carrying the item is posted instead; break leaves the
                                // switch.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new RefreshTrackInfoRunnable(this, audioItem));
                                break;
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so the failure runnable
                    // is posted.
                    if (handler != null)
                        handler.post(new UnableToGetInfoRunnable(this));
                }
        }
    }

	/**
	 * <h2>TrackInfoCallback</h2>
	 * <p>
	 * Receives the {@link TrackInfo} retrieved for an item, if any, fills the owner's track info fields
	 * and shows the track info dialog.
	 * </p>
	 */
	private static final class TrackInfoCallback implements TrackInfoListener
	{
		final private Radio168742 owner;
		final private AudioItem item;

		TrackInfoCallback(Radio168742 caller, AudioItem item)
		{
			super();
			this.owner = caller;
			this.item = item;
		}

		/**
		 * Runs in this order: removes the progress dialog, resets the scroll, fills the fields,
		 * turns null tags into empty strings, releases the task and then shows dialog 2.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			owner.removeDialog(3);
			owner.rewindAnimation();
			owner.trackInfoTitle = item.title;
			if (info != null)
			{
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.checkTrackInfoAvailability();
			owner.showingTrackInfo = true;
			owner.stopAnimation();
			owner.showDialog(2);
		}
	}

	/**
	 * For an expandable playlist the manager's status decides the reaction: EXPANDED sends a new
	 * expand request through refreshPlaylist, and SAVED reloads the saved file with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168742_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Already refreshed. Show the refreshed playlist.
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Newer playlist has been saved. Load it.
                startPlaylistLoad(86400000L);
            }
        }
	}

	/**
	 * Saves what onCreate restores; the dialog's scroll offset is read only while it is showing,
	 * so otherwise the key is absent and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingItem != null)
			savedInstanceState.putParcelable(TRACE_GETTING_INFO, pendingItem);
		savedInstanceState.putString(TRACE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(TRACE_SHOWING_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACE_INFO_SCROLLY, trackInfoScrollY);
            }
        }
		savedInstanceState.putString(TRACE_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACE_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACE_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACE_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACE_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACE_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(TRACE_PROGRESS_READY, refreshSpinning);
		savedInstanceState.putBoolean(TRACE_NEED_REFRESH, needRefresh);
		savedInstanceState.putBoolean(TRACE_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(TRACE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the service and registers both receivers; everything here is undone in onStop, so it
	 * repeats on each return to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// If the service isn't connected, connect to it.
		if(!serviceBound) {
			// The guard allows only one bind request until the connection or onStop resets the
			// flags.
			if(!serviceBinding) {
				serviceBinding = true;
				// The bind intent also names the service action and carries player type 3.
				Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The receivers are created only when null, and onStop nulls them after unregistering, so
		// each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
		// Update UI from the player.
        syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * unbinds, unregisters, drops view references and collapses the refresh action.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio168742_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist, if expandable and not being saved.
            savePlaylist();
        }

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            serviceBinding = false;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		// Clear UI references.
		trackTitleView = null;
		// Views are looked up afresh after the next start.
		seekBar = null;

        hideRefreshAction();
	}

    /**
     * Tints the play, pause and stop buttons and colours the title and time texts.
     */
    private void applyToolbarColors(int swatchColor) {
        // Apply the colour to the player controls and track texts; -1 means take it from the toolbar theme.
        if(swatchColor == -1) {
            // With -1 the theme's text colour is used when the toolbar theme attribute resolves to
            // a nonzero resource; otherwise the current accentColorLight stays.
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColorLight = swatchColor;
            }
        }
        else {
            accentColorLight = swatchColor;
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null)
            image.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(accentColorLight);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(accentColorLight);

        image = (ImageView)findViewById(R.id.stop);
        if(image != null)
            image.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int titleColor) {
        // Apply new colour to background of play/pause/stop buttons.
		if(headerColor != -1) {
			// A header colour of -1 leaves the control bar background as it is.
			accentColor = headerColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null)
				linearLayout.setBackgroundColor(accentColor);
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the view up lazily since onStop and state changes can leave the reference null.
	 */
	private void setTimeText(String string) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(string);
    }

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if(text == null || text.length() <= 0)
			return;
		if(statusToast == null) {
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(statusToast != null) {
			statusToast.setText(text);
			statusToast.show();
		}
	}

	/**
	 * A named preferences file shared with other screens that use this name; shuffle and repeat
	 * modes are kept here, while the list position goes to getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
	}

    /**
     * The mode is read from the saved preference; without one it falls back to the playlist, then
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        String modeName = (preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null);
        // The stored name must be a ShuffleMode constant, as written by setPlaybackMode, or
        // valueOf throws IllegalArgumentException.
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both this list and the service's list, which can be one object, persists it
     * and shows the text as a toast if given; menu choices pass null, so no toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(shuffleModeText != null && shuffleModeText.length() > 0)
            showToast(shuffleModeText);
    }

	/**
	 * Asks the playlist manager to expand the playlist again from the resource arrays and save the
	 * result; the new list arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168742_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio168742/radio_playlist_594675_389039_168742";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist newList = builder.build();
        // The manager reads the playlist to expand from this static slot rather than from the
        // intent.
        Radio168742_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168742_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168742_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168742_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168742_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168742_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.LOAD", null, this, Radio168742_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168742_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

    /**
     * Hands the given playlist to the audio service, keeping the current track position where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService == null || newPlaylist == null)
            return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            // When the receiver calls this, the playlist field already holds newPlaylist, so this
            // compares the service's list with the new one; a service list that neither matches
            // nor is the same as the new one is left playing untouched.
            if(!oldPlaylist.matches(playlist)) {
                if (!oldPlaylist.isSameAs(newPlaylist))
                    return;
                // The old index is kept only if its item is still the service's current item;
                // otherwise the current item is searched in the new list by item, then by uri.
                // E.g. item B at index 1 before and index 3 after gives index 3.
                int oldPos = oldPlaylist.getCurrentIndex();
                if (oldPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPos), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        oldPos = newPlaylist.indexOf(audioItem);
                        if (oldPos == -1) {
                            oldPos = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        oldPos = -1;
                    }
                }
                if (newPlaylist.isValidIndex(oldPos))
                    newPlaylist.setCurrentIndex(oldPos);
            }
            // Player state follows the service, so the list shows what is really playing.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the current one
     * and is passed to the service, a missing file starts an expansion, and errors may end the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old playlist.
                boolean sync = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Default to no repeat; user can change this.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newList = Radio168742_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            }
            else if("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Default to no repeat; user can change this.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newList = Radio168742_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no new playlist to give.
                hideRefreshAction();
            }
			else if("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Saves need no UI change.
				return;
			}
			else if("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
				if(statusString == null)
					return;
                // The status must be a PlaylistStatus constant name, or valueOf throws; only
                // ERROR_EXPANDING changes the UI, by ending the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch(status) {
                    case ERROR_SAVING:
                        break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Creates the list adapter the first time and afterwards only swaps its playlist; it then
     * scrolls to the saved row and runs any auto-play that was waiting for the playlist.
     */
    private void updateListAdapter() {
		RecyclerView.Adapter adapter;
		if(recyclerView == null)
			return;
		// The adapter gets this activity as row-click and context-menu listener.
		if(recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168742);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = recyclerView.getAdapter();
			if(adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
		// Covers the case where the service connected before the playlist existed; the same
		// stopped-or-paused-on-another-list rule applies, and the flags are cleared so it runs
		// once.
		if(playlist != null && audioService != null) {
			// Start automatic playback now if it was requested.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// Without any request there is nothing to start and the flag is left as it is.
				if(!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

    /**
     * Parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    /**
     * The check is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168742_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Marks the index as current, hands the playlist to the service and asks it to play that
	 * index.
	 */
	private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter, so an index outside its list returns early, after the
        // playlist's current index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if(item == null || audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
		startService(intent);
		// Clear track title view so it is looked up again.
        trackTitleView = null;
		// When the service is not bound, binding with the play intent lets onServiceConnected
		// update the UI once it is ready.
		if(!serviceBound) {
			// This will update the player UI through the service connection.
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
        syncPlaybackUi();
	}

    /**
     * The manager saves the list placed in its static slot; the slot is set first so the SAVE
     * request finds it.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168742.PlaylistManager.action.SAVE", null, this, Radio168742_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168742_playlist.json");
        Radio168742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the player buttons; with no service the play, pause and stop buttons do nothing.
     */
    @Override
	public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // Tell the player which list to use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service plays the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(intent);	// Service will start playing the current track.
                    return;
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if(id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local current index and redraw the rows.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode, and shows a toast for the new one.
                Playlist.ShuffleMode newMode;
                String message;
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaybackMode(newMode, message);
                return;
            } else if(id == R.id.indicator_repeat) {
                // The button cycles from the playlist's current repeat mode to the next one.
                Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch(oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

	/**
	 * Inflates the menu; share is pinned as an action or removed, and refresh is kept only when
	 * the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is stored so showRefreshAction can expand it; a refresh that began
		// before the menu existed is expanded now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Applies the mode to the service and the playlist, persists it under REPEAT_MODE and shows
     * the text as a toast if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(repeatModeText != null && repeatModeText.length() > 0)
            showToast(repeatModeText);
    }

    /**
     * Handles the options menu; items left unhandled, including both shuffle choices after they
     * are applied, also go to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist.RepeatMode newRepeatMode;
		Playlist.ShuffleMode newShuffleMode;
		boolean handled = true;
		switch (menuItem.getItemId()) {
			// The visible row is stored before the expansion so updateListAdapter can scroll back
			// to it.
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				break;
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(newShuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(newShuffleMode, null);
				handled = false;
				break;
			// Repeat choices apply only when a playlist exists; otherwise the superclass gets the
			// item.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
				}
				else
					handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Shares the service's now-playing text unless it is the no_track placeholder, plus a
			// shareable uri; without a track the playlist's current item is described, and the
			// station label is the final fallback.
			case R.id.share: {
				String text = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						String noTrackTitle = getString(R.string.no_track);
						if(!trackTitle.equals(noTrackTitle))
							text = getString(R.string.listening_to, trackTitle);
					}
                    AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item = playlist.getCurrentItem();
						text = describeItem(item);
					}
				}
				if(text.length() == 0)
					text = getString(R.string.listening_to, StationLabels.getLabel(this, listenerSourceId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}
		if(!handled) {
            return (super.onOptionsItemSelected(menuItem));
		}
		return true;
	}

    /**
     * With the menu ready the refresh action view is expanded at once; otherwise refreshSpinning
     * is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
		boolean needSpinning;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needSpinning = false;
		}
		else
			needSpinning = true;
		refreshSpinning = needSpinning;
	}

    /**
     * Collapses the action view if the menu exists and clears the pending flag either way.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

    /**
     * Mirrors service broadcasts into the player controls, ignoring all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            // Ignore broadcasts unless this playlist is the one being played.
            if(!isPlayingThisPlaylist()) {
                      return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = receivedIntent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                receivedIntent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant, or valueOf
                // throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // While a track prepares the pause button shows, blinking stops and the time
                    // resets to 0:00.
                    case Preparing: {
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // syncPlaybackUi starts the once-a-second progress updates.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Play is offered again and the time blinks until playback resumes.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkController != null)
                            blinkController.start();
                        break;
                    }
                    // Resets bar and time, shows play and clears the title unless it already reads
                    // no_track.
                    case Stopped: {
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the label.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn so the list reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar moves only if it has been looked up; the text always follows the new
                // position.
                if(seekBar != null) {
                    int seekPos = receivedIntent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = receivedIntent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = receivedIntent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real title arriving while the
                // player is stopped blanks the line if it currently shows a title.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded here, so only ERROR reaches this branch, and its
                // message replaces the title.
                String errorMessage = receivedIntent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
