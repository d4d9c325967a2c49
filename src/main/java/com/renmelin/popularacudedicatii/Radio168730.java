/*
 * Runs the playlist screen for one radio station: it lists tracks in a RecyclerView, forwards the
 * play, pause, stop, previous and next controls to the bound AudioService as intents, and shows
 * per-track info in a dialog. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through Radio168730_PlaylistManager, whose results come
 * back as local broadcasts. onCreate obtains or requests the playlist. onStart binds the service
 * and registers both receivers. onServiceConnected reconciles this playlist with the one the
 * service already holds. onStop saves the playlist file, unbinds and unregisters. Most UI updates
 * are gated on isPlayingThisPlaylist, so a service busy with another playlist leaves these
 * controls idle.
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

public class Radio168730 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The screen's playlist. onServiceConnected replaces it with the service's own object when
     * both are the same playlist, so both share one current index. The manager's result replaces
     * it after loading or expanding. It is null until one of these has happened.
     */
    private Playlist playlist;

    /**
     * Used to restore the saved scroll position in refreshPlaylistView and to read it in
     * savePosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so a non-null value
     * does not by itself mean the binding is live; every use below checks it for null first.
     */
    private AudioService audioService;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    private PlayerType streamSource = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Only a fresh
     * start reads it, and it is reset to -1 by whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    /**
     * One Toast reused by showToast, so a quick run of messages replaces the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Station label id used in share text; onCreate fills it from StationLabels.getDefaultId when
     * it is still -1.
     */
    int themeId = -1;

    /**
     * Each tick shows or hides the time text, then flips the flag. timeBlinkVisible starts false,
     * so the first tick hides the time and the second shows it again. The timer runs while this
     * playlist is paused and is stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() { if (timeCurrentView != null) { timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE); timeBlinkVisible = !timeBlinkVisible; } }
    });
    /**
     * Overwritten by applyColor, which onCreate calls; baseColor is the tint for the control
     * icons, the title and the time text.
     */
    private int baseColor = -536870913;
    private int toolbarColorResolved = -536870913;

    private LocalBroadcastManager broadcastManager;
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so the loop ends by itself after a pause or stop. It posts through the
     * seek bar when there is one and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentTime;
                if (seekBar != null) {
                    // A position of -1 means the service has none yet. The bar is then given -1
                    // and the text falls back to "0:00".
                    if ((currentTime = audioService.getPosition()) != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    if ((currentTime = audioService.getPosition()) != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * is set as soon as bindService is called, so onStart does not bind a second time while a bind
     * is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the null
            // checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so they show the service's state before the playlist
            // handoff below.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // The playlists are reconciled three ways. If the service holds a non-empty playlist
            // that isSameAs ours, the service's object is adopted so both sides share one index
            // and state. If the service has none or an empty one, ours is handed over. A different
            // non-empty playlist is left alone, so the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Points the adapter at the adopted object so its highlights follow the
                        // service's current index.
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

                // An explicit track index from the launching intent wins over plain auto-play.
                // Both are one-shot: they are reset once used so that a later reconnect does not
                // start playback again. As in refreshPlaylistView, a track is started only when
                // the service is stopped, or paused on another playlist.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and reopening the screen does not restart it. When it is stopped,
                // canAutoPlay is true.
                final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1; autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) playTrack(0);
                    autoPlay = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Gates the Share entry in each row's context menu and its handling in onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * True on a fresh launch that did not come from the notification. It is consumed once playback
     * has been considered, in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlay;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread. Task results are posted through it so that
     * dialog and view work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item, kept so its action view can be expanded and collapsed as a progress
     * spinner. It is null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item is shown at all. It is true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open. Both dialog buttons clear it, and when it is saved
     * as true the dialog content is restored in onCreate.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Content and scroll offset of the track-info dialog. setTrackInfo fills them,
     * onSaveInstanceState and onCreate keep them across recreation, and updateTrackViews reads
     * them into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean showShareAction = true;
    /**
     * Root view of the track-info dialog, made in onCreateDialog. It is null before then, and
     * updateTrackViews skips all work while it is null.
     */
    private View trackInfoView;
    /**
     * The running metadata lookup. The fetch dialog's cancel and onDestroy cancel it;
     * clearTrackInfo drops it once the result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. onPrepareDialog reads it to start the lookup, and it is
     * parcelled into the saved state so a lookup in progress survives recreation.
     */
    AudioItem pendingTrack;

    /**
     * URL that isNewBadHtml compares against; a live stream whose uri equals it opens the info
     * dialog without a new stream lookup. volatile makes writes from any thread visible to the
     * others.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
    }
    /**
     * Each item's id is the row position and its group picks the action; onContextItemSelected
     * reads the position back from getItemId.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_DOWNLOAD_INFORMATION, position, 0, R.string.audio_context_menu_track_info);
            } else { // UNEXPECTED
                // Without an item only a generic header is set, but the Share entry below is still
                // offered for that position.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (shareAllowed) { menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share); }
        }
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio168730_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return ("Radio"); }
    @Override protected boolean getHandleCustomWindowColor() { return (false); }
    @Override public String[] getParentClassNamesArray() { return (getResources().getStringArray(R.array.activity_000_classes)); }
    @Override protected boolean isDetailActivity() { return (false); }
    @Override protected boolean isParentReachable() { return (parentNavigator.isReachable(this, "material")); }
    @Override protected boolean isToolbarEnabled() { return (true); }

    /**
     * Holds the screen-wide REPEAT_MODE and PLAYLIST_MODE settings. It is a separate file from
     * getPreferences(), the activity-private file that keeps listIndex and the saved track.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Play always hands this playlist to the service first, so it also switches a service that is
     * busy with another playlist. Previous and next go to the service only when it is already on
     * this playlist; otherwise they just move the local selection.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) { final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); startService(pauseIntent); }
            } else if (viewId == R.id.stop) {
                if (audioService != null) { final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); startService(stopIntent); }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); startService(prevIntent);
                } else if (playlist != null) {
                    // The service is not involved here; only the highlighted row changes, so
                    // redrawing the adapter is enough.
                    playlist.previous();
                    // Updates list item highlights
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    // Updates list item highlights
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Two-state toggle; any mode other than SEQUENTIAL counts as on, so the tap turns
                // shuffle off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. A missing playlist or mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position stored by onCreateContextMenu. Both own groups return true
     * even when the playlist or item was missing; other groups and NO_POSITION go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case GROUP_DOWNLOAD_INFORMATION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position); if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // pendingTrack has to be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null; if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position); if (item1 != null) {
                                String message = getListeningText(item1);
                                // Falls back to the station label when the track text came out
                                // empty.
                                if (message.length() == 0) {
                                    String activityName = StationLabels.getLabel(this, themeId);
                                    message = getString(R.string.listening_to, activityName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else { // UNEXPECTED
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else { // UNEXPECTED
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return (super.onContextItemSelected(item));
            }
        } else { // UNEXPECTED
            return (super.onContextItemSelected(item));
        }
        return (true);
    }

    /**
     * Inflates the controls, sets up the list, restores saved state, decides auto-play, then
     * builds the playlist or asks the manager for it. The service connection and receivers come
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168730_activity_title);
        
        // Replaces the stub with the radio controls. With NO_ID the inflated root keeps the id
        // from its own layout; if inflation yields nothing the stub is hidden.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls); if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View radioControlsBlock = viewStub.inflate(); if (radioControlsBlock == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached. A missing button is skipped, so its
        // control is simply absent.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not change the RecyclerView's own size, which lets it skip relayout when
        // the adapter is redrawn.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) { themeId = StationLabels.getDefaultId(this); }

        final boolean haveSavedInstanceState = (savedInstanceState != null);
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending lookup counts as a dialog in progress, which drops the load age
            // below to 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); if (pendingTrack != null) { wasShowingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText"); if (statusText != null) { setTrackTitle(statusText); }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent callerIntent = getIntent();
        boolean fromNotification = false; if (callerIntent != null) {
            // Read only on a fresh start, so rotating the screen does not start the requested
            // track a second time.
            autoPlayTrackIndex = savedInstanceState == null ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: reopening from the notification gives false, and so does any recreation with
        // saved state; only a plain new launch allows auto-play.
        autoPlay = (!haveSavedInstanceState) ? !fromNotification : false;

        // Load existing or expand new playlist
        if (!Radio168730_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; only expandable playlists go through
            // the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168730_track_types, R.array.Radio168730_track_files);

            if (playlistExpandable) {
                // Start loading the playlist from the data file
                needRefresh = true;
                // 86400000 ms is 24 hours, the normal limit handed to the manager. It becomes 0
                // when the track-info dialog was showing or being fetched.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot expand is built right away from the four resource arrays,
                // and the list is shown without waiting for a broadcast.
                expander.path = "Radio168730/radio_playlist_594675_389039_168730";
                expander = expander.fromResources(this, R.array.Radio168730_track_files, R.array.Radio168730_track_titles, R.array.Radio168730_track_descriptions, R.array.Radio168730_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Just updates the user interface for the action bar, to start the progress indicator
            if (savedInstanceState == null) { needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168730_track_types, R.array.Radio168730_track_files); }
            // The manager is still expanding from an earlier launch; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING will stop the spinner.
            if (Radio168730_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }

        // Volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // -1 means take the tint from the toolbar theme; onToolbarSwatchReady later calls it again
        // with the swatch title color.
        applyColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. The fetch dialog is removed after each lookup, so a later request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept for updateTrackViews and for reading the scroll offset in
                // onSaveInstanceState.
                trackInfoView = view;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        // Both ways of closing clear the flag, so a closed dialog is not brought
                        // back after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_FETCH_TRACK_INFO: {
                ProgressDialog diag = new ProgressDialog(this);
                diag.setMessage(getString(R.string.getting_track_info));
                diag.setIndeterminate(true);
                diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                     public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling only acts while a lookup is running. It interrupts the task,
                        // drops the pending track and removes the dialog so it is built anew next
                        // time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true); metadataTask = null; pendingTrack = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });

                dialog = (diag);
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * The share item is pinned to the toolbar when sharing is on and removed otherwise. The
     * refresh item exists only for expandable playlists, and a spinner requested earlier starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // Expected -- hide the Share action item
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Keeps a reference to the menu item so that we can animate this later as required
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) { startRefreshAnimation(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its result cannot reach a destroyed activity, and stops
        // the blink timer's ticks.
        if (metadataTask != null) {
            metadataTask.cancel(true); metadataTask = null;
        }
        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items change the mode but report not handled, so super also sees them. The
     * repeat items act only with a playlist and otherwise go to super unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                handled=false; Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; setShuffleMode(shuffleMode, null); break;
            }
            case R.id.shuffle_mode_on: {
                handled=false; Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE; setShuffleMode(shuffleMode, null); break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) { Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; setRepeatMode(repeatMode, null); handled = true; } else { handled = false; } break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) { Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK; setRepeatMode(repeatMode, null); handled = true; } else { handled = false; } break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) { Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS; setRepeatMode(repeatMode, null); handled = true; } else { handled = false; } break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the refreshed list can return to it.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Text priority: the service's now-playing text, unless it is empty or the no-track
            // text, plus the current item's shareable uri. Next comes this playlist's current
            // item, and last the station label. Example: title "X" with shareable uri "u" gives
            // listening_to("X"), a space, then "u". The service text may belong to another
            // playlist.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    String noTrack = getString(R.string.no_track);

                    if (title != null && title.length() > 0 && !title.equals(noTrack)) { message = getString(R.string.listening_to, title); }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) { message += (message.length() > 0? " " : "") + item1.uri; }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String activityName = StationLabels.getLabel(this, themeId);
                    message = getString(R.string.listening_to, activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled=false; break;
            }
        }

        if (!handled) {
          return (super.onOptionsItemSelected(item));
        }
        return (true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even when the activity
        // is never stopped cleanly.
        savePosition();
    }

    /**
     * The fetch dialog starts one of three lookups for pendingTrack. A live stream with a new URL
     * uses StreamInfoTask. A live stream equal to lastBadHtml shows the dialog at once with empty
     * stats. Any other track reads its metadata from the asset file or the stream URL. Results
     * come back through the Radio168730$ callbacks.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    updateTrackViews(this);
                }
                break;
            }
            case DIALOG_FETCH_TRACK_INFO: {
                final AudioItem pendingTrack1 = pendingTrack;
                if (pendingTrack1 != null) {
                    boolean castingAudio = pendingTrack1.type.isLiveStream();
                    if (castingAudio) {
                        boolean newStream = isNewBadHtml(pendingTrack1.uri);
                        if (newStream) {
                            // Re-assigned from the local copy so the field still names the track
                            // the task was started for.
                            pendingTrack = pendingTrack1;

                            // The callback gets the activity and the track, so the result can be
                            // matched to this request.
                            StreamInfoTask.ResultListener callback = new Radio168730$15(this, pendingTrack1);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            String[] args = { pendingTrack1.uri };
                            task.execute(args);
                        } else {
                            showTrackInfo(pendingTrack1, ListenerStats.empty());
                        }
                    } else {
                        pendingTrack = pendingTrack1;

                        TrackInfoListener callback = new Radio168730$16(this, pendingTrack1);
                        // Assets are opened as file descriptors here, on the calling thread, so
                        // only the metadata read runs in the task.
                        if (pendingTrack1.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String assetFilename = pendingTrack1.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetUri = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + assetFilename : assetFilename;
                                AssetFileDescriptor assetFile = getAssets().openFd(assetUri);
                                AssetFileDescriptor[] args = { assetFile };
                                task.execute(args);
                            } catch (IOException e) {
                                // The lookup is abandoned. The follow-up is posted, so it runs
                                // after this method returns and the dialog is already shown.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio168730$17(this, pendingTrack1));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            String[] args = { pendingTrack1.uri };
                            task.execute(args);
                        }
                    }
                } else { // Unexpected
                    // With no track to look up, the follow-up is likewise posted to run after this
                    // method returns.
                    if (handler != null) {
                        handler.post(new Radio168730$18(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a new expansion at once, a SAVED
     * status reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Starts refresh immediately
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise the key is
     * left out and onCreate restores 0.
     */
    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state information to preserve during configuration changes
        if (pendingTrack != null) { outState.putParcelable("GettingTrackInfo", pendingTrack); }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start from PodcastPreferences.
        streamSource = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3 match
        // the value this screen sets on the service elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Both receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them. Each is registered once per start and unregistered in onStop.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Covers a service that was already connected before this start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists the playlist unless a save is already running.
        if (playlistExpandable && !Radio168730_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Only a completed binding is unbound; both flags are then cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false; serviceBinding = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups. With trackTitleView null,
        // updatePlaybackUi also pulls the title from the service again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch: the stored toolbar color and the control background stay unchanged, but
     * the title color is still applied.
     */
    @Override protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout background = (LinearLayout)findViewById(R.id.music_controls);
            if (background != null) { background.setBackgroundColor(toolbarColor); }
        }

        applyColor(swatchTitleColor);
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Looks the time view up lazily and caches it; a layout without one makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) { timeCurrentView = (TextView)findViewById(R.id.time_current); }
        if (timeCurrentView != null) { timeCurrentView.setText(text); }
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    /**
     * Sets baseColor from the override, or from the toolbar theme's text color when the override
     * is -1 and the theme attribute resolves. SRC_IN recolors the icons and keeps their shape.
     */
    private void applyColor(final int overrideColor) {
        if (overrideColor == -1) {
            int baseThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (baseThemeId != 0) {
                baseColor = (ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseThemeId)));
            }
        } else {
            baseColor = (overrideColor);
        }
        toolbarColorResolved = (baseColor);

        int baseThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (baseThemeId != 0) {
            toolbarColorResolved = (ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, baseThemeId), baseColor));
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN); }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) { titleView.setTextColor(baseColor); }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) { timeView.setTextColor(baseColor); }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) { stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's, reset repeat to OFF,
     * restore the saved shuffle mode, reconcile it with the service and redraw the list.
     * NOT_LOADED falls back to an expansion. Only ERROR_EXPANDING needs action, to stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or still has the old one, so a service playing another playlist is not taken
                // over.
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio168730_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back at once through the manager.
                    savePlaylistFile();

                    if (autoPlay) {
                        // A true autoPlay was only ever computed with a non-null service, so the
                        // call here is guarded.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from its source.
                expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    autoPlay = (oldServicePlaylist == null || oldServicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio168730_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();

                    // Nothing is saved here because the expand request already asked the manager
                    // to save after expanding.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // So far nothing
            } else if ("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must be a PlaylistStatus name, or valueOf throws
                // IllegalArgumentException.
                String statusText = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * listIndex. Auto-play uses the same rule as onServiceConnected. When the service is not
     * connected yet nothing is consumed, and onServiceConnected handles it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168730));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // As in onServiceConnected, this reads as stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else if (autoPlay) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
            } else {
                // Without either auto-play source the method ends here, so autoPlay is left
                // unchanged.
                return;
            }
            // Cleared even when the service state ruled out playing, so auto-play is tried once
            // per launch.
            autoPlay = false;
        }
    }

    /**
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.action.LOAD", null, this, Radio168730_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168730_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Load the playlist from the file
        startService(intent);
    }

    /**
     * The template is placed in the manager's static slot before the service starts, because the
     * manager reads it there. The intent carries the resource array ids, the file name and a
     * request to save afterwards; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start a playlist manager service to expand the playlist
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168730_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168730/radio_playlist_594675_389039_168730";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // For the playlist manager to expand the playlist
        Radio168730_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168730_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168730_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168730_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168730_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168730_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Starts the expansion (which is put in the Service to work in the background)
        startService(intent);

        // Updates the main UI
        startRefreshAnimation();
    }

    /**
     * Called after the field already holds newPlaylist, so the matches test compares the service
     * playlist with the new one. If they differ but are the same playlist, the service's current
     * track is carried into the new list. A different playlist makes the method return without
     * touching the service; otherwise the service's state is copied and the new list handed over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but item 4 is no longer its current item.
                    // The new list is searched for the item, then for its uri. A result of -1
                    // leaves the new list's index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Same playlist by isSameAs, whatever the play state; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The item comes from the adapter at that position; both it and a service are needed,
     * otherwise only the index changes. The play intent doubles as the bind intent when the
     * service is not yet bound.
     */
    private void playTrack(final int position) {
        if (playlist != null) { playlist.setCurrentIndex(position); }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next updatePlaybackUi pull the new now-playing
            // title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Example: title "Song", album "A", year "1999", no artist and a shareable uri "u" give "Song
     * (A, 1999) u". With no title the uri alone is used. A null item leaves an empty string. The
     * result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item1) {
        String message = "";
        if (item1 != null) {
            String title = item1.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = item1.album != null && item1.album.length() > 0;
                boolean haveArtist = item1.artist != null && item1.artist.length() > 0;
                boolean haveYear = item1.year != null && item1.year.length() > 0;
                message = title;
                if (haveAlbum || haveArtist || haveYear) {
                    message += " (";
                    if (haveAlbum) { message += item1.album; if (haveArtist) { message += ", " + item1.artist; } if (haveYear) { message += ", " + item1.year; } }
                    else { if (haveArtist) { message += item1.artist; if (haveYear) { message += ", " + item1.year; } } else { if (haveYear) { message += item1.year; } } }
                    message += ")";
                }
                message = item1.hasShareableUri() ? (message.length() > 0 ? message + " " : message) + item1.uri : message;
            } else {
                if (item1.uri != null && item1.uri.length() > 0) { message = item1.uri; }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Acts only while the service is on this playlist. The title is taken from the service only
     * when the title view is not cached yet. The polling loop starts only while playing and a time
     * view exists.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }
                int position;
                String timeText;
                if ((position = audioService.getPosition()) != -1) {
                    timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    timeText = "0:00";
                    setTimeText(timeText);
                }
                if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty messages are dropped; one toast is reused for all of them.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores it under REPEAT_MODE;
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) { SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit(); } }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * Priority: the saved PLAYLIST_MODE, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode defaults to sequential
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) { return playlist.shuffleMode; }
            if (audioService != null) { return audioService.getShuffleMode(); }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Both the local and the service playlist are updated; after onServiceConnected these may be
     * one object. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) { SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit(); } }
        if (message != null && message.length() > 0) { showToast(message); }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Saves the position
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) { firstVisiblePosition = 0; }

            // Saves the values to the activity's shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, as with expansion;
     * completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.renmelin.popularacudedicatii.Radio168730.PlaylistManager.action.SAVE", null, this, Radio168730_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168730_playlist.json");
        Radio168730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Collapses the refresh item's action view and clears any pending start.
     */
    private void stopRefreshAnimation() {
        // Stop refresh animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * When the item exists, its action view is expanded now; otherwise refreshSpinning defers the
     * start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // Until the menu item exists, the animation is started when the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is made visible again, since a blink can end with it hidden. Nothing happens while
     * the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    /**
     * Playing counts only when the service is on this playlist. The play and pause buttons are
     * shown one at a time, so one always takes the other's place.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { if (isPlaying) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { if (isPlaying) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * The task and pending track are cleared at once. Then, on the handler's thread, the progress
     * dialog is removed, the fields filled, the scroll reset and the flag set before showDialog,
     * so onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        clearTrackInfo(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    updateTrackDialog(Radio168730.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the lookup: the task is done and no track is waiting for its info. */
    static void clearTrackInfo(Radio168730 radio) {
        radio.metadataTask = null; radio.pendingTrack = null;
    }

    /**
     * Fills the track-info view from the trackInfo fields, once the dialog has made it (the view is
     * null before). Each empty field hides its heading, separator line and text.
     */
    static void updateTrackViews(final Radio168730 radio) {
        if (radio.trackInfoView != null) {
            TextView titleText = (TextView)radio.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // The title row is always shown, falling back to track_has_no_title when the title
                // is null or empty.
                String trackTitle = radio.trackInfoTitle; if (trackTitle != null && trackTitle.length() > 0) { titleText.setText(trackTitle); } else { trackTitle = radio.getString(R.string.track_has_no_title); titleText.setText(trackTitle); }
            }

            View headingView = radio.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = radio.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)radio.trackInfoView.findViewById(R.id.artist_text);
            String artist = radio.trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (artistText != null) { artistText.setVisibility(View.GONE); }
            }

            headingView = radio.trackInfoView.findViewById(R.id.album_heading);
            lineView = radio.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)radio.trackInfoView.findViewById(R.id.album_text);
            String album = radio.trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (albumText != null) {
                    albumText.setText(album);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (albumText != null) { albumText.setVisibility(View.GONE); }
            }

            headingView = radio.trackInfoView.findViewById(R.id.year_heading);
            lineView = radio.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)radio.trackInfoView.findViewById(R.id.year_text);
            String year = radio.trackInfoYear;
            if (year != null && year.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (yearText != null) {
                    yearText.setText(year);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (yearText != null) { yearText.setVisibility(View.GONE); }
            }

            headingView = radio.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = radio.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)radio.trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = radio.trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (shoutcastText != null) {
                    shoutcastText.setText(shoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
            }

            headingView = radio.trackInfoView.findViewById(R.id.description_heading);
            lineView = radio.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)radio.trackInfoView.findViewById(R.id.description_text);
            String description = radio.trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (descriptionText != null) {
                    descriptionText.setText(description);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) radio.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, when the content height
                        // allows reaching the offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, radio.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
            }
        }
    }

    /** The track-info dialog opens at the top of its page. */
    static void updateTrackDialog(Radio168730 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Stats count only when they are neither null nor, by reference, the ListenerStats.empty()
     * value. Example: item title "A" and song title "B" give "A", two line separators, "B". The
     * description lists status (non-zero means online), current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are blanked, so those sections hide.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String description;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + stats.getSongTitle() : audioItem.title);
            description = getString(stats.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
        } else { // Unexpected
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Context-menu group ids; they must stay distinct so onContextItemSelected can tell Share from
     * track info.
     */
    private static final int GROUP_SHARE = 4,
        GROUP_DOWNLOAD_INFORMATION = 6;

    /**
     * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED updates
     * controls, blinking and progress, then redraws the list highlights; the other actions update
     * the time, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // If this intent relates to a different playlist to the current one, then we ignore it
            if (!isPlayingThisPlaylist()) return;

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                final String currentState = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name for valueOf to accept it.
                switch (AudioService.PlayerState.valueOf(currentState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title unless it already shows the no-track text or no text
                        // was ever set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position reads as 0 and shows as "0:00" after formatting.
                    int seekpos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekpos);
                    String timeString = TimeFormatter.format(seekpos);
                    setTimeText(timeString);
                } else {
                    int seekpos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekpos);
                    setTimeText(timeString);
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String setText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (setText != null && setText.length() != 0) {
                    // If the playback has been stopped, the title is cleared
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setText = "";
                    }
                } else {
                    setText = getString(R.string.no_track);
                }

                setTrackTitle(setText);
            } else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                // Any error message from the service replaces the track title.
                if (errorText != null) { // UNEXPECTED
                    setTrackTitle(errorText);
                }
            }
        }
    }

}
