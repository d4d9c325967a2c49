package com.renmelin.popularacudedicatii;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the click listener for the player buttons and as the item-click and
 * context-menu listener for the list; refreshPlaylistView passes this activity to the
 * PlaylistAdapter in all three roles.
 */
public class Radio168747 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Constants                                             *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/

    // Broadcast actions sent by SetRingtoneService
    private static final String SET_RINGTONE_RECEIVER =
            "com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered together with the success action in onStart so that SetRingtoneReceiver receives
     * both outcomes of a ringtone request; the receiver takes no action on either.
     */
    private static final String SET_RINGTONE_ERROR =
            "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR";

    /**
     * Reported as the analytics activity type and lower-cased once to build ANALYTICS_EVENT, so
     * the value "Radio" gives the event name "radio_event".
     */
    private static String activity_type = "Radio";

    /**
     * Computed a single time when the class is initialised; because it reads activity_type at that
     * moment, a later change to activity_type would not alter this name.
     */
    private final static String ANALYTICS_EVENT =
            activity_type.toLowerCase() + "_event";

    private static boolean analyticsEnabled =
            true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();


    /*-----------------------------------------------------------------------------------------------*/

    // Request codes
    private static final int REQUEST_CODE_RINGTONE = 01;
    /**
     * These codes and REQUEST_CODE_RINGTONE are passed both to the storage permission request and
     * to the write-settings flow, and come back either in onRequestPermissionsResult or through
     * pendingRequestCode; the leading zeros make them octal literals, which for 1 to 3 equal their
     * decimal values.
     */
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 02;
    private static final int REQUEST_CODE_ALARM_SOUND = 03;
    /**
     * Used for the system write-settings screen launched from requestWriteSettingsPermission;
     * onActivityResult matches this code and resumes the ringtone request stored in the pending
     * fields.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * -1 means no station style has been chosen yet; onCreate replaces it with StationLabels'
     * default, and the chosen value picks the station label used in share text when neither the
     * service nor the playlist gives a track to name.
     */
    int accentStyle = -1;
    /**
     * Set from onToolbarSwatchReady when a swatch is available and painted as the background of
     * the music controls.
     */
    private int toolbarSwatch;

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Broadcast Receivers                                   *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop sets each back to null after
     * unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Track Info                                            *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or AudioMetadataListener and read by onPrepareDialog to populate the
     * info dialog; all six are written to the saved state so a recreated screen can refill a
     * dialog the system restores.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; set when Track info is chosen and cleared when a
     * result arrives, the lookup fails or the retrieving dialog is cancelled; it is saved under
     * "GettingTrackInfo" so a recreated screen knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so it can be cancelled with interruption when the retrieving dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child
     * views, so it stays null until the info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Written by StreamInfoTaskListener.onError for error types -1 and -3 and compared by
     * isNewBadHtml against an item's URI; a URI equal to this value makes the retrieving dialog
     * skip the stream lookup and show the basic item info at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be built by the playlist manager; it
     * decides whether the list is saved on stop, reloaded on restart and whether onCreate sets up
     * the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it is cleared after the
     * first automatic start of track 0, whether that happens in refreshPlaylistView or when the
     * service connects.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu starts the spinner if it is set, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be showing; the dialog's OK button and cancel both clear
     * it, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Set only through cacheConnection; cache actions call it directly when it is non-null and
     * otherwise send an intent to AudioCacheService to do the same work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding pendingLoadTask;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means nothing is pending; together with pendingTrackIndex it carries one ringtone request
     * across the write-settings screen and the storage permission prompt, and both are reset to -1
     * once the request is carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One toast is created lazily and reused by showToast, so each new message replaces the text
     * of that same toast.
     */
    private Toast toast = null;

    /**
     * Default colours until applyThemeColors replaces them with values taken from the toolbar
     * theme or from onToolbarSwatchReady.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;


    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Audio Supporting Fields                               *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/

    private AudioService audioService;
    /**
     * serviceStarting is set as soon as a bind is requested and serviceBound once the connection
     * arrives; onStart binds only when both are false, so a bind already in flight is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The ringtone, notification and alarm entries are added to a track's context menu only when
     * their flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-track share entry, while shareMenuEnabled decides whether the
     * toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flashes the current-time text; it is started for the Preparing, Playing and Stopped states
     * and stopped when the player pauses or the activity is destroyed.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible = false;

    /**
     * The blinker is created in the constructor so it exists before any lifecycle method runs;
     * each tick flips the visibility, so with blinkVisible starting false the first tick hides the
     * time and the second shows it again.
     */
    public Radio168747() {
        // Toggles the visibility of the current time while blinking
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The time view is looked up lazily by setCurrentTimeText, so a tick before that
                // lookup does nothing and leaves blinkVisible unchanged.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread and used to post track-info display and error
     * toasts back to that thread from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Lifecycle                                             *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/
    private int displayRotation = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local to onCreate: true when the info dialog was showing or a lookup was in progress
        // before recreation, and used only to choose a maximum age of 0 for the playlist reload.
        boolean showingTrackInfoDialog = false;

        // Obtained before onStart registers the receivers, which all go through this local
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168747_activity_title);

        // Replaces the placeholder with the radio controls; with NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            // inflate() returns the inflated View and also replaces the stub
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the just-inflated controls, so they are looked up after inflation;
        // each null check lets a layout without that button still work.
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

        // Fixed size tells RecyclerView that adapter content changes do not change its own size,
        // so notifyDataSetChanged calls elsewhere do not trigger a full relayout of the list's
        // bounds.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation chooses the default style; a value already set is kept.
        if (accentStyle == -1) {
            accentStyle = StationLabels.getDefaultId(this);
        }

        // Every key read here must match the key written in onSaveInstanceState, including the
        // spelling "LastBad7Html", or the value silently comes back as null or its default.
        if (savedInstanceState != null) {
            showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the screen was torn down, so
            // the reload below is treated as if the info dialog were showing.
            if (pendingTrackInfoItem != null) {
                showingTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title text to the view at once, so the title reappears before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The requested track is honoured only on a fresh start; on recreation it becomes -1
            // so a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from the launcher gives true; opened from the playback notification or
        // recreated after rotation gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this screen only decides expandability and the spinner instead of starting
        // its own load.
        if (!Radio168747_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio168747_track_types, R.array.Radio168747_track_files);

            if (playlistExpandable) {
                // An expandable playlist gets the refresh action and is loaded from the manager's
                // JSON file; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver.
                needRefreshAction = true;

                // Reload without a maximum age if the track info dialog is or was showing
                loadPlaylist(showingTrackInfo || showingTrackInfoDialog ? 0 : ONE_DAY);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the same path, modes and owner that expandPlaylist uses, then
                // refreshPlaylistView attaches it and may start automatic playback.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio168747/radio_playlist_594675_389039_168747";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this, R.array.Radio168747_track_files, R.array.Radio168747_track_titles,
                        R.array.Radio168747_track_descriptions, R.array.Radio168747_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start computes expandability here; after recreation the values restored
            // from the saved state are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio168747_track_types, R.array.Radio168747_track_files);
            }

            // The menu does not exist yet at this point, so startRefreshAnimation only records
            // progressPending and onCreateOptionsMenu shows the spinner later.
            if (Radio168747_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Route the volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ads, if any
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be absent; AdManager receives whatever findViewById returned.
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stores the current rotation when a display is available; displayRotation stays -1
        // otherwise.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the icon colour from the toolbar theme instead of
        // a given colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state every time the screen leaves the foreground, so
        // refreshPlaylistView can scroll back to the same row later.
        savePlaybackState();
        // Cleared on every pause; it is only set again if the framework asks to retain an
        // instance.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance before handing back the
        // superclass's retained object unchanged.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key is written only while a lookup is pending; when it is absent onCreate reads null
        // and treats the lookup as finished.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can restore the track title text before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status runs the
        // expansion again, a SAVED status reloads the file with a one-day limit (86,400,000 ms),
        // and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio168747_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist; it is re-expanded if it's older than a day
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings() rather than on resultCode, so leaving the
        // settings screen with access granted continues the request whatever result it returned.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; the request then moves on to the storage
                // permission check with the same code and track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Access was not granted, so the stored request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to a RingtoneManager type; only the first grant result is checked because
        // a single permission is requested each time.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are reset after every outcome, including codes passed to the
        // superclass, so a later result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ********************************** options menu ************************************
    @Override
    public boolean onCreateOptionsMenu(final Menu _menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The inflated menu is then trimmed below: share and refresh are removed when their flags
        // say so.
        inflater.inflate(R.menu.radio_list_options_menu, _menu);

        // Without the share feature the toolbar item is removed entirely.
        if (!shareMenuEnabled) {
            _menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareMenuItem = _menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Sets the share icon along with the always-shown placement.
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only when a refresh action is needed; its reference is stored
        // so start and stop of the spinner can expand and collapse it, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = _menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            // A null reference makes startRefreshAnimation and stopRefreshAnimation only adjust
            // progressPending.
            refreshMenuItem = null;
            _menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, _menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu _menu) {
        return super.onPrepareOptionsMenu(_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Items left unhandled are passed to the superclass; the shuffle items change the mode
        // here and still pass on.
        boolean userHandled = true;

        switch (id) {

            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text plus a shareable
                // URI; else buildListeningText for the playlist's current item; else the station
                // label.
                String messageText = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as no text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    // Try to get a Url, too, for the item
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            // Example: title text T with a shareable URI U gives the listening_to
                            // text for T followed by a space and U; with no title text the message
                            // is just U.
                            if (messageText.length() > 0) {
                                messageText = messageText + " ";
                            }

                            messageText = messageText + item2.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // service isn't around to inform us of current item, just use item that would
                    // be selected
                    AudioItem item2 = playlist.getCurrentItem();
                    messageText = buildListeningText(item2);

                }

                // When nothing above produced text, the message names the station chosen by
                // accentStyle.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, StationLabels.getLabel(this, accentStyle));
                }

                // Sends plain text with ACTION_SEND; the system chooses which app receives it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;
            }

            // Both shuffle items change the mode without a toast and are then also offered to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                userHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                userHandled = false;
                break;

            // Repeat items act only when a playlist exists; otherwise they are passed up to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    userHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    userHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    userHandled = false;
                }
                break;

            case R.id.refresh:
                // The list position is saved first, then expansion is requested, which also starts
                // the refresh spinner.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop goes to the bound service through its own stop action; with no service
                // bound nothing happens.
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(), null,
                                    Radio168747.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                userHandled = false;
                break;
        }

        // An unhandled item ends up returning whatever the superclass returns.
        if (!userHandled) {
            // not our option, pass it on up the chain
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

// ************************************* Context menu *****************************************

    @Override
    public final void onItemClick(final int _trackIndex) {
        // Negative indices are ignored; playTrackAt further checks through the adapter that the
        // index maps to an item.
        if (_trackIndex < 0) {
            return;
        }

        playTrackAt(_trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu _menu, final int _trackIndex) {
        // Each entry's group id selects the action and its item id carries the track index, which
        // onContextItemSelected reads back; for example Share for track 5 is added as group 4,
        // item 5.
        if ((playlist != null) && playlist.isValidIndex(_trackIndex)) {
            AudioItem item = playlist.getItem(_trackIndex);
            if (item != null) {
                _menu.setHeaderTitle(item.title);
                // Group 6 is the Track info entry and is added only when the item exists.
                _menu.add(
                        6,
                        _trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                _menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // NOTE WELL: When adding items to the list below, it
            // may be necessary to coordinate them in onContextItemSelected
            // as well.
            if (ringtoneEnabled && hasTelephony()) {
                _menu.add(
                        1,
                        _trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                _menu.add(
                        2,
                        _trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                _menu.add(
                        3,
                        _trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                _menu.add(
                        4,
                        _trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set by the restart action when cache progress changed, so the list rows are redrawn.
        boolean needRefresh = false;

        // The id of an item is our track index in the playlist
        final int trackIndex = item.getItemId();

        // Item ids are track indices, so View.NO_ID (-1) marks an item that did not come from this
        // screen's track menu.
        if (trackIndex != View.NO_ID) {
            int contextMenuId = item.getGroupId();
            Intent intent;
            AudioItem audioItem;

            // Groups 1 to 3 share one flow: with write-settings access the storage permission
            // check runs at once, otherwise the write-settings dialog is shown first; both record
            // the request code and track index in the pending fields.
            switch (contextMenuId) {

                case 1:
                    // Handle ringtone setting
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_CODE_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                        }
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                        }
                    }

                    break;

                // Share builds its text from the selected item; a missing item or playlist is
                // reported with a toast instead of sending anything.
                case 4:
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Get the actual item and build some text
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String messageText = buildListeningText(audioItem);

                                // Fallback to the station label when the built text is empty.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, StationLabels.getLabel(this, accentStyle));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // The item is stored and dialog 3 is shown; onPrepareDialog for that dialog starts
                // the lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The retrieving dialog starts the background task that collects the info
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Cache-and-play wraps a PLAY intent for AudioService in a PendingIntent and hands
                // it to the cache download; it carries the track index, playlist id, manager
                // prefix, title and a nested load intent.
                case 11: // cache and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams can be cached.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise be treated as the same one and overwrite each other.
                            int requestCode = IdGenerator.next();

                            String title;
                            Playlist list = playlist;

                            title = audioItem.title;
                            Intent onCompleteIntent =
                                    new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null,
                                            this, AudioService.class);
                            onCompleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX",
                                    trackIndex);
                            onCompleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

                            if (list != null) {
                                onCompleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID",
                                        list.id);
                            }

                            // Lets the audio service find our playlist manager if she lost the playlist
                            onCompleteIntent.putExtra(
                                    "com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio168747_PlaylistManager.getActionPrefix());

                            // The title extra is added only when the item has a non-empty title.
                            if ((title != null) && !title.isEmpty()) {
                                onCompleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                            }

                            // Put a load intent inside the onCompleteIntent so that the
                            // playlist can be reloaded before playing
                            Intent loadIntent =
                                    Radio168747_PlaylistManager.createLoadIntent(this, "Radio168747_playlist.json");

                            // The nested load PendingIntent lets the receiver reload this playlist
                            // from its JSON file before playing.
                            onCompleteIntent.putExtra(
                                    "com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onComplete = PendingIntent.getService(this, requestCode,
                                    onCompleteIntent, 0);
                            // When no PendingIntent was produced, a toast reports that the audio
                            // service cannot be started.
                            if (onComplete != null) {
                                // A bound cache service downloads directly; otherwise
                                // AudioCacheService is started with the DOWNLOAD action, the
                                // item's URI, AUTOPLAY true and the callback.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, onComplete);
                                }
                                else {
                                    Intent intent2 = new Intent(
                                            "com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI",
                                            audioItem.uri);
                                    intent2.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT",
                                            onComplete);

                                    startService(intent2);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // The onComplete intent couldn't be turned into a pending intent
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;

                // Caching for later queues the download on the bound service, or starts
                // AudioCacheService with AUTOPLAY false and no callback.
                case 12: // cache for play later
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent2 = new Intent(
                                        "com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI",
                                        audioItem.uri);
                                intent2.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);

                                // Download the item without playing it
                                startService(intent2);
                            }
                        }
                    }

                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Both groups play the selected track.
                case 14: // Play
                case 15:
                    // getItemId is set to the track number
                    playTrackAt(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the
                    // selected track is its current one; auto-resume is switched off before the
                    // intent is sent.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(), null,
                                        Radio168747.this, audioService.getClass());

                        startService(pauseIntent);
                    }

                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(), null,
                                        Radio168747.this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                // Restart resets playback and then zeroes the cache progress when the track is
                // current in the service's matching playlist; for any other track only the cache
                // progress is zeroed, and then only with a bound cache service.
                case 18: // Restart
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            // Set the progress back *after* the player is reset!
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            needRefresh = true;
                        }

                        // The rows are redrawn only when progress was actually reset.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Removal deletes the cached file through the bound service, or sends a DELETE
                // intent with the item's URI to AudioCacheService.
                case 19: // Remove from Cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                        "com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // Don't intercept this; let anyone else who wants it take it
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is built once here and refreshed in onPrepareDialog
        // before every show until removeDialog discards it.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated without a parent because the AlertDialog hosts it; the
                // field keeps it for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the saved state no longer
                                // marks the dialog as showing.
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

            case 3: { // retrieving dialog
                // An indeterminate progress dialog shown while track info is gathered;
                // onPrepareDialog starts the actual lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running task with interruption and removes the dialog
                        // so the next showDialog(3) builds a fresh one; when no task is running
                        // nothing is cleared and pendingTrackInfoItem stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service when needed; audioConnection then sets
        // serviceBound and the service reference.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startIntent =
                    new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this,
                            AudioService.class);

            startIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts; the DEFAULT category is added to the filter.
        if (audioServiceReceiver == null) {
            // -- Set up Broadcast Receivers
            IntentFilter intentFilter =
                    new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // -- Set up Broadcast Receivers
            IntentFilter intentFilter = new IntentFilter(SET_RINGTONE_RECEIVER);
            intentFilter.addAction(SET_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager receiver covers loaded, not loaded, saved, expanded and error broadcasts for
        // this playlist's manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has an effect only when audioService is still set from an earlier connection; on a first
        // start onServiceConnected calls it instead.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only attempt to save if the playlist manager isn't saving or expanding already
        if (playlistExpandable && !Radio168747_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on stop unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // A running cache sync is cancelled with interruption; its loop checks for cancellation
        // before each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed connection is unbound here, after which both binding flags are cleared.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again after the next
        // start, and the spinner is hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and the pending item cleared before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Stops the blinking so its runnable no longer toggles the time view.
        if (blinker != null) {
            blinker.stop();
        }

        // Drops the reference to the service object.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the delayed load is signalled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1);
            // refreshPlaylistView reads this "listIndex" back to restore the scroll position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // These values go to the activity's own preferences file, separate from the shared
            // playback preferences used for the shuffle and repeat modes.
            final SharedPreferences playbackPrefs = getPreferences(MODE_PRIVATE);
            if (playbackPrefs != null) {
                final SharedPreferences.Editor prefsEditor = playbackPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    // The player state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        // audio_main holds the controls placeholder, the list and the ad layout this screen looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The same dialog is reused, so every field is refilled on each show: a non-empty value
        // makes its heading, divider and text visible, and an empty or null one hides all three.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title is replaced with the track_has_no_title text.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the offset comes from the saved state or is 0 for a fresh
                            // dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) { // retrieving dialog
            // Start collecting the track info for the pending item
            if (pendingTrackInfoItem != null) {

                final AudioItem item = pendingTrackInfoItem;
                // Live streams get listener statistics rather than file metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        // The listener holds the item so the result can be shown for it even after
                        // the pending field changes.
                        StreamInfoTaskListener listener =
                                new StreamInfoTaskListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});

                    }
                    else {
                        // This URL returned a bad html page last time; show what we have
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } // if this is a stream
                else {
                    pendingTrackInfoItem = item;
                    AudioMetadataListener listener =
                            new AudioMetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            // Example: playlist folder "music" and item URI "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens the URI as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // clears the lookup and posts a toast and the basic item info instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorText = getString(R.string.error_unable_to_get_item_info,
                                                item.uri);
                                        showToast(errorText);
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } // if audio asset
                    else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // The dialog was requested without an item to retrieve data for
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.error_unable_to_get_item_info, "item"));
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once so a state save before the post runs records no pending
     * lookup, then on the main thread removes the progress dialog, fills the fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    String badHtmlText = "";

                    trackInfoTitle = item.title;

                    // Statistics are added only when a real result was returned rather than the
                    // ListenerStats.empty() object.
                    if ((info != null) && (info != ListenerStats.empty())) {
                        String serverTitle = info.getSongTitle();
                        if (serverTitle.length() > 0) {
                            // Example: item title "Morning" and server title "Song X" give
                            // "Morning", two line separators, then "Song X"; an empty server title
                            // leaves only the item title.
                            trackInfoTitle = item.title + separator + separator + serverTitle;
                        }

                        // The status line reads online when info.status is non-zero and offline
                        // when it is 0, followed by one line each for current and unique
                        // listeners, peak, maximum and bitrate.
                        badHtmlText = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = badHtmlText;
                    // Live streams have no file metadata, so artist, album and year are emptied
                    // and their rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so such a
     * live stream skips the lookup and shows only the basic info.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * A static nested class holding the activity explicitly; it routes the stream task's result to
     * showTrackInfo.
     */
    private static final class StreamInfoTaskListener implements StreamInfoTask.ResultListener {
        final Radio168747 owner;
        final AudioItem item;

        StreamInfoTaskListener(Radio168747 radio, AudioItem item)
        {
            owner = radio;
            this.item = item;
        }

        @Override
        public final void onResult(ListenerStats listenerStats) {
            owner.showTrackInfo(item, listenerStats);
        }

        @Override
        public final void onError(String html, int errorType) {
            /*
             * If error type is -1 or -3, remember the html
             */
            if (errorType == -1 || errorType == -3) {
                owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Applies file metadata straight to the activity's fields and shows the info dialog, without
     * posting through the handler.
     */
    private static final class AudioMetadataListener implements TrackInfoListener {
        final Radio168747 owner;
        final AudioItem item;

        AudioMetadataListener(Radio168747 radio, AudioItem item)
        {
            owner = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            // The lookup is over, so a rotation from here on does not restart it.
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;

            owner.trackInfoTitle = item.title;

            // A null result leaves artist, album and year empty, so onPrepareDialog hides those
            // rows.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // Emptied so the listener-statistics rows stay hidden for file tracks.
            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;

            // Each new info dialog opens at the top, as showTrackInfo does it.
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            // Dialog 2 is TRACK_INFO_DIALOG_ID.
            owner.showDialog(2);
        }
    }

    /**
     * setRingtoneFromTrack does not check permissions.  Use checkRingtonePermission() to handle that.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type; only then is SetRingtoneService started
        // with the item, folder and type.
        boolean filesAreReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (filesAreReady) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // A device without telephony can't use a ringtone
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service copies the file and sets the tone
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Report that external storage is not available
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Alarm is tested first and the other two types in the switch; any other value throws
     * IllegalArgumentException with the type in the message.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Audio Fields and Methods                              *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/
    /**
     * Handles messages from an audio service sent via Intents
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context _context, final Intent _intent) {
            String action = _intent.getAction();

            // Every broadcast is ignored unless the service's playlist is the same as this
            // screen's.
            if (!isPlaylistPlaying()) {
                // The service isn't playing our playlist, so this is someone else's business.
                return;
            }

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, so a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                String val = _intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                _intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(val)) {
                    // Preparing shows the service's title and the pause button, starts blinking
                    // and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also schedules progressTicker while the service is
                        // playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and stops blinking, leaving the time
                        // visible or hidden as the last tick left it.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop cleared the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is blanked unless it already shows the no_track
                        // text, which is kept.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row's indicator follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar takes the raw position and the time text is formatted from the same
                // value; without a seek bar only the text changes.
                if (seekBar != null) {
                    int seekPosition =
                            _intent.getIntExtra(
                                    "com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition =
                            _intent.getIntExtra(
                                    "com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = _intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty text arriving while the player is
                // stopped is blanked unless the title already shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            }
            else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String message = _intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Handles response from AudioCacheService broadcast
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

        }
    }

    /**
     * Handles response from playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context _context, final Intent _intent) {
            String action = _intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no playlist or the same one.
                boolean replace = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A newly loaded list always starts with repeat OFF and the saved shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list =
                        Radio168747_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's list is synchronised before the view and file are updated.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is handed back to the manager and saved to its JSON file.
                    savePlaylist();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this playlist the blinking started elsewhere
                    // is stopped.
                    if ((audioService != null) &&
                            isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, but without saving here because expandPlaylist asks the
                // manager to save after expanding; the spinner is stopped whether or not a list
                // arrived.
                boolean replace = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list =
                        Radio168747_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            }
            else if ("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is on disk

            }
            else if ("com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String extra = _intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The status name is parsed with valueOf, so an unknown name throws
                    // IllegalArgumentException; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // nothing
                            break;

                        default:
                            break;
                    }
                }

            }

        }
    }

    /**
     * Handles messages from SetRingtoneService sent via intents
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context _context, final Intent _intent) {
            String action = _intent.getAction();

            // Neither result needs any handling here
            if (SET_RINGTONE_RECEIVER.equals(action)) {

            }
            else if (SET_RINGTONE_ERROR.equals(action)) {

            }

        }
    }

    // Brings the service's playlist in line with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its current track: when the lists
        // differ the method returns without changing the service, otherwise it finds the current
        // index in the new list, copies the player state and installs the new list.
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // matches is tested against the playlist field, which both callers have already
                // set to newPlaylist; when it matches, the index search is skipped.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when the old list's item there is the service's
                    // current item; otherwise the new list is searched by item and then by URI.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(oldPlaylist
                                    .getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);

                            // If we didn't get exactly the same item, try to match by URL instead
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            // With no current item the index becomes -1 and then has to pass the
                            // isValidIndex check before it is applied.
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's player state is copied into the new list before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The last text given to setTrackTitle, kept even when no title view exists; it is saved
     * across recreation and compared against the no_track text.
     */
    private String statusText;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, which fits in int arithmetic before being
     * widened to long.
     */
    final private static long ONE_DAY = ((24 * 60 * 60) * 1000);

    /**
     * Updates the seek bar and time once per second while the service plays, reposting itself on
     * the seek bar when one exists and on the time view otherwise; it stops reposting as soon as
     * the service is not playing.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every 1000 milliseconds
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every 1000 milliseconds
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            } // if audioService defined
        } // end of run()
    }; // end of Runnable progressTicker

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName _class,
                                       final IBinder _binder) {
            // The service object is taken from the binder's serviceReference; serviceBound is set
            // once it is stored.
            ServiceBinder binder = (ServiceBinder) _binder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // When the service is paused on this playlist the blinking is stopped.
                if (isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reuse the service's playlist if it matches ours
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Example: a stopped service gives true; a service paused on this same playlist
                // gives false, so reopening the screen does not restart it; paused on another
                // playlist gives true.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested track takes precedence over starting at track 0; both requests are
                // cleared after the first connection whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName _class) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName _class,
                                       final IBinder _binder) {
            // The cache service first selects its shared cache file and then merges in this
            // radio's own cache data.
            ServiceBinder binder = (ServiceBinder) _binder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168747_cache.dat");

        }

        @Override
        public void onServiceDisconnected(final ComponentName _class) {
            // A lost connection also drops the pending load task.
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };

    /*************************************************************************************************/
    /*************************************************************************************************/
    /**********************                                                        *******************/
    /**********************  Inner Class: CacheSyncTask                            *******************/
    /**********************                                                        *******************/
    /*************************************************************************************************/
    /*************************************************************************************************/
    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles cache entries with the files on disk and the player: cached or downloaded
         * entries keep their file only when caching is enabled and the file exists, queued entries
         * are requeued when auto-download is on, and the service's current item gets its playing,
         * streaming or paused state.
         */
        @Override
        protected Object doInBackground(final Object[] _args) {
            // Set whenever an entry is changed, so onPostExecute redraws the list only when
            // something changed.
            boolean dataChanged = false;

            if ((playlist != null) && (audioCacheService != null)) {

                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    AudioItem currentOverrideItem = null;
                    boolean serviceMatches =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (serviceMatches) {
                        currentOverrideItem = audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, items are compared with an empty
                        // item rather than null.
                        currentOverrideItem = AudioItem.empty();
                    }

                    for (int trackNo = 0, size = playlist.size();
                         trackNo < size; trackNo++) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(trackNo);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean itemMatches =
                                    item.isSameAs(currentOverrideItem);

                            if (audioCacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    if (keepCached &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists())) {
                                        // It exists and we want to keep it
                                    }
                                    else {
                                        // The file can't be kept, so drop the flag
                                        audioCacheService.setItemFlag(cacheKey, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists())) {
                                        // The file exists and should be kept
                                        audioCacheService.setItemFlag(cacheKey, true);

                                    }
                                    else {
                                        audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;

                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the current item may be playing or streaming
                                    if (!serviceMatches || !itemMatches) {
                                        audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }

                            }

                            // Make sure the status of the current item is accurate
                            if (serviceMatches && itemMatches) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its recorded state.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setItemStatus(cacheKey, newState);
                                dataChanged = true;
                            }

                        }
                    } // for each track
                } // if the audio service exists
                else {
                    // Without a service only the cached and downloaded entries are reconciled;
                    // player states are left alone.
                    for (int trackNo = 0, size = playlist.size();
                         trackNo < size; trackNo++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(trackNo);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (audioCacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheKey);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.cached) {
                                    if (keepCached &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists())) {
                                        // It exists and we want to keep it
                                    }
                                    else {
                                        // The file can't be kept, so drop the flag
                                        audioCacheService.setItemFlag(cacheKey, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    audioCacheService.getCachePath(cacheItem.fileName))
                                                    .exists())) {
                                        // The file exists and should be kept
                                        audioCacheService.setItemFlag(cacheKey, true);

                                    }
                                    else {
                                        audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;

                                }
                            }
                        }
                    } // for each track
                } // else there is no audio service
            } // if we have a playlist and caching service

            // The flag is boxed because this untyped task passes its result as an Object.
            return new Boolean(dataChanged);
        } // end of doInBackground

        @Override
        protected void onPostExecute(final Object notifyResult) {
            Boolean data = ((Boolean) notifyResult);

            // A cancelled task leaves the list untouched even if data changed.
            if (!isCancelled()) {
                if (data && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // end of onPostExecute
    } // end of class CacheSyncTask

    // Track to play automatically once the service is connected
    private int autoPlayTrack = -1;

    //**********************************************************************************************

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means the colour is taken from the toolbar theme; when the theme attribute is absent,
        // iconColor keeps its previous value.
        if (color == -1) {
            // Try to pull information from the toolbar
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int style = ThemeUtils.getThemedContext(this, attr);
                iconColor = ThemeUtils.getTextColor(style);
            }
        }
        else {
            iconColor = color;
        }

        // The tint starts as the icon colour and is replaced by the theme's tint for that colour
        // when the toolbar theme exists.
        tintColor = iconColor;

        int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int style = ThemeUtils.getThemedContext(this, attr);
            tintColor = ThemeUtils.getTintColor(style, iconColor);
        }

        ImageView imageView;

        // Play, pause and stop icons are filtered with the icon colour, and the title and time
        // texts use it as text colour.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {
        // -1 means no swatch, so the controls' background is left unchanged and only the colours
        // are applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            // Give the music controls the toolbar's background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * Below API level 23 writing settings needs no approval, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean writeAccess = true;

        // From Marshmallow on, writing system settings needs the user's approval
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            writeAccess = Settings.System.canWrite(this);
        }
        return writeAccess;
    }

    // Writing the tone file needs the external storage permission
    private void checkRingtonePermission(int requestCode, int trackIndex) {
        // The request is recorded before any prompt, because its result arrives later in a dialog
        // callback or onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog asks first; OK requests the permission
            // with the stored code, and the other button or cancel clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio168747.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // The negative button runs into the default case, so both
                                    // clear the request the same way.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already granted the tone is set at once and the request cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String dialogText,
                                      DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(
                        this);
        // The same click handler serves OK and Cancel; the handler tells them apart by the button
        // value it receives.
        android.support.v7.app.AlertDialog temp = alertBuilder.setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create();

        temp.show();
    }

    //**********************************************************************************************

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Records the request, then offers the system write-settings screen for this package; OK
        // opens it and onActivityResult continues, while the other button or cancel clears the
        // request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                // The result is handled in onActivityResult
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // ******************************************************************************************
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        // The mode goes to the service and the playlist and is saved as "REPEAT_MODE" in the
        // shared playback preferences; a non-empty status text is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences playbackPrefs = getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor prefsEditor = playbackPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * Sets the mode on this playlist and the service's playlist, saves it as "PLAYLIST_MODE" for
     * getPlaylistMode, and toasts a non-empty status text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        final SharedPreferences playbackPrefs = getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor prefsEditor = playbackPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return activity_type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168747_activity_title);
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT;
    }

    private void setTrackTitle(String title) {
        // The text is remembered even when no title view is found, so it can be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service is bound and playing this playlist.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is set only when the title view has not been looked up yet, as
                    // after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText = (position != -1) ?
                            TimeFormatter.format(position) : "0:00";

                    setCurrentTimeText(positionText);
                    // While playing, progressTicker is started after one second on the time view.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(
                                    progressTicker, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            // The index is set on this playlist first; the adapter lookup below then confirms it
            // maps to an item before anything is sent.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // check to make sure it's a valid index
        AudioItem selectedItem =
                adapter != null ? adapter.getItem(
                        trackIndex) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                // The playlist is handed to the service and a play intent with the track index is
                // sent; without a bound service nothing is played.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the title view lets the next updatePlaybackUi look it up and set the
                // new title.
                trackTitleView = null;
                // A service that is not yet bound is bound now; otherwise the controls are
                // refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        } // if it's a valid track index
    } // playTrackAt

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily and kept for later calls and for the blinker.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; example:
        // playback of another list leaves the play button visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Places a fresh playlist from the builder in the manager, then asks it to expand from the
     * four resource arrays and save to the JSON file; the answer comes as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio168747_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio168747/radio_playlist_594675_389039_168747";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // Update the playlist we hold in the manager to this one
        Radio168747_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168747_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168747_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168747_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168747_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168747_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, and then starts automatic playback when the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_radio168747));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = 0;
            // Without a stored "listIndex" the list scrolls to row 0.
            index = preferences.getInt("listIndex", index);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean replace;

            if (autoPlayTrack >= 0) {
                replace = playlist.isSameAs(audioService.getPlaylist());
                // A player that is stopped or paused on another list is restarted on the
                // requested track. One that is paused on this list keeps its place.
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() && !replace) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                // Track 0 starts under the same rules as a requested track.
                replace = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !replace) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A saved "PLAYLIST_MODE" wins; otherwise the playlist's mode, then the service's mode, then
     * SEQUENTIAL; an unknown saved name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * One shared preferences file for the shuffle and repeat modes, separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences(
                "com.renmelin.popularacudedicatii.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Sends LOAD for this playlist's JSON file with the given age limit in milliseconds; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.action.LOAD", null, this,
                Radio168747_PlaylistManager.class);

        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168747_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Places the current playlist in the manager before sending SAVE, so the manager saves this
     * list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renmelin.popularacudedicatii.Radio168747.PlaylistManager.action.SAVE", null, this,
                Radio168747_PlaylistManager.class);

        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168747_playlist.json");

        // Update the playlist we hold in the manager to this one
        Radio168747_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same as this one.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing telephony manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

        // Devices without a phone report phone type none
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, remember to start once it's available
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view to show the spinner and clears the pending
            // request.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner when the item exists; the pending request is cleared either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)", then a
     * space and the URI if it is shareable; an empty title uses the URI alone, and the result is
     * wrapped in the listening_to text.
     */
    private String buildListeningText(AudioItem item) {
        String listeningMessage = "";

        if (item != null) {
            String itemText = item.title;

            if ((itemText != null) && (itemText.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Album, artist and year are joined with ", " in that order, each only when
                // non-empty, inside one pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    itemText = itemText + " (";

                    if (hasAlbum) {
                        itemText = itemText + album;

                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }

                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemText = itemText + artist;

                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText = itemText + year;
                    }

                    itemText = itemText + ")";
                }

                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }

                    itemText = itemText + item.uri;
                }
            }
            else {
                // Without a title the URI alone is used, or an empty string when it is also empty.
                itemText = "";
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    itemText = item.uri;
                }
            }

            listeningMessage = itemText;
        }

        return getString(
                R.string.listening_to, listeningMessage);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play installs this playlist in the service and plays its current index, or 0 without
            // a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent nowIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    nowIntent.putExtra(
                            "com.renmelin.popularacudedicatii.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    nowIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

                    startService(nowIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);

                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move this playlist's selection and redraw the rows.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);

                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it starts from OFF, and setRepeatMode then updates only the service and the
                // preferences.
                Playlist.RepeatMode repeatMode =
                        (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String newRepeatMode;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        newRepeatMode = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, newRepeatMode);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        newRepeatMode = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, newRepeatMode);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        newRepeatMode = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, newRepeatMode);
                        break;

                    default:
                        break;
                }

            }
        } // if the view is defined, so we could even look at the id
    } // end of onClick method

}
