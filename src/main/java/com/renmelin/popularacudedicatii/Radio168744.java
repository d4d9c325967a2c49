/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService: it
 * sends the service play, pause, stop, next and previous intents and mirrors the service's state
 * from local broadcasts. The playlist is either built at once from resource arrays or, when it is
 * expandable, obtained from the Radio168744_PlaylistManager service, which loads, expands and
 * saves it as JSON and answers with broadcasts. Track details are fetched by background tasks
 * behind a progress dialog and then shown in a second managed dialog; its fields and scroll
 * position are carried across recreation in the instance-state bundle. Context-menu actions set a
 * track as a ringtone, notification or alarm sound after settings and storage permission steps,
 * share text, and drive an audio cache service. The audio binding and the three local receivers
 * are set up in onStart and torn down in onStop, so service broadcasts are handled only while the
 * activity is started.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity that is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the playlist adapter. The main thread, background tasks and their
 * callbacks share its track-info and playback fields, so most writes from callbacks are posted to
 * the handler before they touch views.
 */
public class Radio168744 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the two managed dialogs; showDialog creates each one once through onCreateDialog,
     * and removeDialog discards it so the next showDialog builds a fresh one.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys; onSaveInstanceState writes under each key and onCreate reads it back, so a key
     * changed on one side loses that value after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Holds the refreshing flag, so a refresh spinner that was wanted before the menu existed is
     * shown again after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner should show but no refresh menu item exists yet;
     * onCreateOptionsMenu expands the item later when this is still set.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for playlists that
     * can be expanded.
     */
    private boolean needRefresh;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog contents can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * The matching context-menu entries are added, and their selections acted on, only when these
     * flags are true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    private Playlist playlist;

    /**
     * Toggled by the blink runnable on each run, so the elapsed-time text alternates between
     * invisible and visible.
     */
    private boolean timeBlinkOn = false;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Together these keep onStart from binding twice: serviceBinding is set before bindService is
     * called and is cleared only when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private static boolean firstRun = true;

    private AudioService audioService;
    private ServiceConnection audioConnection;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex;

    /**
     * toolbarColor is the swatch background applied to the control bar; toolbarColorBase is the
     * foreground applied to the control icons and texts, and toolbarColorResolved is that colour
     * passed through the toolbar theme's tint.
     */
    private int toolbarColor;
    private int toolbarColorBase = -536870913;
    private int toolbarColorResolved = -536870913;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private CacheBinding pendingConnection;

    private CacheSyncTask cacheTask;
    int themeId;

    private boolean resumedFromConfigChange;

    /**
     * Both are -1 when no ringtone request is pending. pendingRequestCode holds the menu action
     * (1, 2 or 3). Despite its name, pendingPermissionType holds the playlist index of the chosen
     * track, and setRingtone later receives it as the track number.
     */
    private int pendingRequestCode;
    private int pendingPermissionType;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamSource;

    /**
     * Created once and reused, so each message replaces the text of the same toast.
     */
    private Toast toast;

    /**
     * True on a fresh launch not opened from a notification; it asks for track 0 to start once
     * both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    private int rotation;

    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared against the
     * no_track string when playback stops.
     */
    private String statusText;

    private View trackInfoView;

    /**
     * Contents of the track-info dialog, filled before SHOW_TRACK_INFO_DIALOG is shown and read by
     * onPrepareDialog; an empty or null field hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; it is non-null only while the progress dialog is
     * pending, and it is saved so a recreated activity reopens the dialog and restarts the fetch.
     */
    AudioItem trackInfoItem;

    /**
     * Running fetch, kept so cancelling the progress dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose statistics request last failed with an error other than I/O; live streams with
     * this URL skip the request. It is volatile so a write from the task callback is seen by the
     * main thread, whatever thread the callback runs on.
     */
    volatile String lastBadHtml;

    /**
     * Wraps the visibility-toggling runnable built in the constructor; state broadcasts start it
     * and a paused state stops it.
     */
    private BlinkTimer blinkRunnable;

    /**
     * Rebuilt once in the constructor and reposted by itself, so the view queues and the playback
     * UI refer to the same runnable instance.
     */
    private Runnable progressRunnable;
    /**
     * Created in the constructor with no looper argument, so runnables posted to it run on the
     * thread that built the activity.
     */
    private final Handler handler;

    static {
        parentNavigator = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the sentinel defaults (-1 for ids, indexes and rotation) and builds the two service
     * connections, the blink runnable and the progress runnable, all of which reach back into this
     * instance.
     */
    public Radio168744() {
        super();
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
        this.streamSource = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrackIndex = -1;
        // Audio service connection. It adopts or hands over the playlist and then starts any
        // auto-play that was asked for at launch.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder yields the service instance through its stored reference; the null
                // checks below cover the case where that reference yields nothing.
                Radio168744.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Radio168744.this.serviceBound = true;
                // The UI refresh comes first, so time, title and buttons match the service before
                // any auto-play is sent.
                Radio168744.this.updatePlaybackUi();

                // A service paused on this playlist should show a steady time, so the blink is
                // stopped.
                if (Radio168744.this.audioService != null && Radio168744.this.isPlayingThisPlaylist()) {
                    if (Radio168744.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio168744.this.blinkRunnable != null) {
                            Radio168744.this.blinkRunnable.stop();
                        }
                    }
                }

                // An empty service gets this playlist. If the service already holds an equivalent
                // one, the activity adopts the service's instance instead, so the list shows the
                // service's current track and state.
                if (Radio168744.this.playlist != null && Radio168744.this.audioService != null) {
                    Playlist servicePlaylist = Radio168744.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio168744.this.audioService.setPlaylist(Radio168744.this.playlist);
                        Radio168744.this.audioService.playerType = 3;
                        Radio168744.this.audioService.setAutoResume(false);
                    } else if (Radio168744.this.playlist.isSameAs(servicePlaylist)) {
                        Radio168744.this.playlist = servicePlaylist;
                        Radio168744.this.audioService.playerType = 3;
                        Radio168744.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio168744.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // By operator precedence this reads as stopped, or paused while holding a
                    // different playlist. For example, a service paused on this same playlist
                    // gives false, so auto-play never replaces a track the user paused here.
                    boolean canAutoPlay = Radio168744.this.audioService.isStopped() || Radio168744.this.audioService.isPaused()
                            && !Radio168744.this.playlist.isSameAs(Radio168744.this.audioService.getPlaylist());
                    // An explicit index from the intent takes priority over the default track 0,
                    // and both requests are cleared even when playback was not allowed, so each
                    // launch tries auto-play only once.
                    if (Radio168744.this.autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) Radio168744.this.playTrack(Radio168744.this.autoPlayTrackIndex);
                        Radio168744.this.autoPlayTrackIndex = -1;
                        Radio168744.this.autoPlayPending = false;
                        return;
                    }

                    // Reached only when no explicit index was given; the flag is cleared so a
                    // later refreshPlaylistView does not start track 0 again.
                    if (Radio168744.this.autoPlayPending) {
                        if (canAutoPlay) Radio168744.this.playTrack(0);
                        Radio168744.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; the audioService field keeps its last value
                // until onDestroy.
                Radio168744.this.serviceBound = false;
            }
        };
        // Cache service connection. Once bound, it selects the shared cache file and merges in
        // this activity's own cache file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio168744.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                        .get();
                Radio168744.this.cacheBound = true;
                Radio168744.this.audioCacheService.selectFile("audio_cache.dat");
                Radio168744.this.audioCacheService.loadAndMerge("Radio168744_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio168744.this.cacheBound = false;
                Radio168744.this.pendingConnection = null;
            }
        };
        // Each run flips the time view between invisible (4) and visible (0); it does nothing
        // until the time view has been looked up.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio168744.this.timeCurrentView != null) {
                    Radio168744.this.timeCurrentView
                            .setVisibility((!Radio168744.this.timeBlinkOn) ? 4 : 0);
                    Radio168744.this.timeBlinkOn = !Radio168744.this.timeBlinkOn;
                }
            }
        });
        // Polls the service once a second while it is playing and copies the position into the
        // seek bar, if any, and the time text. A position of -1 shows as "0:00". Reposting stops
        // as soon as the service is no longer playing, and updatePlaybackUi starts the loop again.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio168744.this.audioService != null) {
                    if (Radio168744.this.seekBar != null) {
                        int position = Radio168744.this.audioService.getPosition();
                        if (position != -1) {
                            Radio168744.this.seekBar.setProgress(position);
                            Radio168744.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio168744.this.seekBar.setProgress(position);
                            Radio168744.this.setTimeText("0:00");
                        }

                        // Reposting on the seek bar ties the next tick to that view's message
                        // queue.
                        if (Radio168744.this.audioService.isPlaying()) {
                            Radio168744.this.seekBar.postDelayed(Radio168744.this.progressRunnable, 1000L);
                        }
                    } else {
                        int position = Radio168744.this.audioService.getPosition();
                        if (position != -1) {
                            Radio168744.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio168744.this.setTimeText("0:00");
                        }

                        if (Radio168744.this.audioService.isPlaying()) {
                            Radio168744.this.timeCurrentView.postDelayed(Radio168744.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item. The title gets a bracketed list of the non-empty album,
     * artist and year, then a space and the item's uri when that uri can be shared. With no title,
     * the text is the uri alone. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". The result is always wrapped in the listening_to string, even when the
     * text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                text = audioItem.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                // With no title, the uri stands in for it; a null or empty uri leaves the text
                // empty.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Clicking a row plays that track. Negative positions, such as a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio168744_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Second step of setting a sound: it makes sure storage can be written. requestCode 1, 2 or 3
     * maps to ringtone type 1, 2 or 4, and trackIndex is the playlist row. The pending fields are
     * stored first so onRequestPermissionsResult knows which track and type to apply once the
     * system answers.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = trackIndex;
        // A non-zero result means WRITE_EXTERNAL_STORAGE is not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, a confirm dialog is shown first, and the
            // permission request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is the positive (OK) button; Cancel comes through the same
                            // listener and clears the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio168744.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio168744.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio168744.this.pendingRequestCode = -1;
                                Radio168744.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio168744.this.pendingRequestCode = -1;
                        Radio168744.this.pendingPermissionType = -1;
                    }
                });
            } else {
                // The same request code comes back in onRequestPermissionsResult, which maps it to
                // the ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            int ringtoneType;
            // Mapping from menu action to ringtone type: 1 stays 1, 2 stays 2, 3 becomes 4,
            // matching getRingtoneTypeName.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    ringtoneType = 2;
                    this.setRingtone(trackIndex, ringtoneType);
                    break;
                }
                case 3: {
                    ringtoneType = 4;
                    this.setRingtone(trackIndex, ringtoneType);
                    break;
                }
            }

            // The permission was already granted and the work is done, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass one day (86400000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.action.LOAD", null, this, Radio168744_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168744_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream and opens the info dialog. Null stats, or stats
     * equal to ListenerStats.empty(), give just the item's title and description; otherwise the
     * current song title is appended after a blank line and a block of status, listener, peak,
     * maximum and bitrate lines is built.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing these first means onSaveInstanceState no longer records a fetch in progress, so
        // rotation after this point restores the result dialog instead of restarting the fetch.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Posted because this runs from task callbacks, and the dialog calls must run on the
            // handler's thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio168744.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastInfo;
                    // Either check sends the stream to the plain branch, so a failed statistics
                    // request still shows a dialog.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Track" give "Station", a
                        // blank line, then "Track"; an empty song title leaves just "Station".
                        Radio168744.this.trackInfoTitle = stats.getSongTitle().length() > 0
                                ? item.title + separator + separator + stats.getSongTitle()
                                : item.title;
                        // Status reads online for any non-zero status and offline for 0; each
                        // value comes from a formatted string resource.
                        shoutcastInfo = new StringBuilder()
                                .append(Radio168744.this.getString(stats.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(separator)
                                .append(Radio168744.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.uniqueListeners))).append(separator)
                                .append(Radio168744.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners))).append(separator)
                                .append(Radio168744.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners))).append(separator)
                                .append(Radio168744.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(stats.bitrate))).toString();
                    } else {
                        Radio168744.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Radio168744.this.trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no tags, so these sections are hidden by onPrepareDialog.
                    Radio168744.this.trackInfoArtist = "";
                    Radio168744.this.trackInfoAlbum = "";
                    Radio168744.this.trackInfoYear = "";
                    Radio168744.this.trackInfoDescription = item.description;
                    Radio168744.this.trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    Radio168744.this.showingTrackInfo = true;
                    Radio168744.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    Radio168744.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
     * different instance. It then persists the mode under PLAYLIST_MODE, where getPlaylistMode
     * reads it first. A toast appears only for a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // The service may hold its own playlist instance, so the mode is set on both to keep them
        // in step.
        Playlist svcPlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so the saved mode is readable as soon as this returns.
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Null or empty messages show nothing, so menu selections change the mode silently.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat mode, stored under REPEAT_MODE. The service is
     * told directly through setRepeatMode instead of through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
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
     * Both buttons share one click listener, which tells them apart by the button code (-1 for
     * OK). Cancelling with back or a tap outside goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either play or pause, never both. Pause shows only when playing is true and the
     * service is playing this playlist, so a service busy with another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing true while the service holds another playlist still shows the play
        // button.
        boolean showingPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showingPause) {
                // 8 removes the button from layout (gone), so the visible one takes the shared
                // slot; 0 makes it visible.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last one whose statistics request failed;
     * the live-stream branch of onPrepareDialog uses this to skip known failing servers.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Empty or null text is ignored; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // 0 is the short toast duration; the empty text is replaced before each show.
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written: after confirmation it
     * opens the system write-settings screen for this package. The pending fields survive until
     * onActivityResult, which continues with requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int permissionType) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = permissionType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -1: {
                            // Request code 50 is the value onActivityResult checks for to resume
                            // the ringtone flow.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                            Radio168744.this.startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            Radio168744.this.pendingRequestCode = -1;
                            Radio168744.this.pendingPermissionType = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio168744.this.pendingRequestCode = -1;
                    Radio168744.this.pendingPermissionType = -1;
                }
            });
    }

    /**
     * Runtime write-settings access exists only from API 23; older versions always report true, so
     * the flow goes straight to the storage permission.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        }

        return ret;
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

    /**
     * Reachability is decided by the shared static checker for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it every time it is shown. The info
     * dialog's view is kept in trackInfoView so prepare can find its fields, and both dismiss
     * paths clear showingTrackInfo so a later rotation does not restore it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Inflated again whenever the dialog is recreated, so trackInfoView always points
                // at the views of the live dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio168744.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio168744.this.showingTrackInfo = false;
                            }
                        }).create();
            // Indeterminate progress dialog shown while a fetch runs; the fetch itself is started
            // from onPrepareDialog.
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one; with no task running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio168744.this.trackInfoTask != null) {
                            Radio168744.this.trackInfoTask.cancel(true);
                            Radio168744.this.trackInfoTask = null;
                            Radio168744.this.trackInfoItem = null;
                            Radio168744.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog it shows or hides each section from the stored fields. For the progress
     * dialog it starts the right fetch for trackInfoItem. Because fetches start here, a dialog
     * restored after rotation with a saved item starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Views are filled only while showingTrackInfo is set and the view exists; otherwise the
        // dialog keeps whatever it showed before.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, server-statistics and description sections all follow
                // one rule: heading, divider and text are visible (0) for a non-empty value and
                // gone (8) otherwise.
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
                // The description is the only section followed by a scroll restore, so the saved
                // scroll offset is reapplied only when description text is shown.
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio168744.this.trackInfoScrollY);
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
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Copied to a final local so the callbacks keep the item even after the field is
            // cleared.
            final AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                // A live stream whose URL failed before skips the request and shows the dialog at
                // once with empty stats.
                if (infoItem.type.isLiveStream()) {
                    if (this.isNewHtml(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        StreamInfoTask.ResultListener listener =
                                new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(ListenerStats stats) {
                                Radio168744.this.showTrackInfo(infoItem, stats);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // A server that gives no statistics for this URL is not asked
                                // again; onResult follows with empty stats and shows the dialog.
                                if (code != StreamInfoTask.ERROR_IO) {
                                    Radio168744.this.lastBadHtml = url;
                                }
                            }
                        };

                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel the request.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                                infoItem.uri
                        });
                        return;
                    }

                    // Empty stats make showTrackInfo show only the title and description.
                    this.showTrackInfo(infoItem, ListenerStats.empty());
                    return;
                }

                // From here the item is a file or stream with tags; all three tag paths end in
                // metadataListener.
                this.trackInfoItem = infoItem;
                // Converts a null result or null tags into empty strings, clears the fetch state
                // at once, then posts the dialog swap to the handler thread.
                TrackInfoListener metadataListener =
                        new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        // Missing tags show as empty fields; a file has no server text to show.
                        final String albumName = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                        final String artist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                        final String year = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                        // Cleared before posting, so a save that happens between the callback and
                        // the post no longer records a running fetch.
                        Radio168744.this.trackInfoTask = null;
                        Radio168744.this.trackInfoItem = null;
                        // With no handler the result is dropped and the progress dialog stays
                        // until it is cancelled.
                        if (Radio168744.this.handler != null) {
                            Radio168744.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio168744.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    Radio168744.this.trackInfoTitle = infoItem.title;
                                    Radio168744.this.trackInfoAlbum = albumName;
                                    Radio168744.this.trackInfoArtist = artist;
                                    Radio168744.this.trackInfoYear = year;
                                    Radio168744.this.trackInfoShoutcast = "";
                                    Radio168744.this.trackInfoDescription = infoItem.description;
                                    Radio168744.this.trackInfoScrollY = 0;
                                    Radio168744.this.showingTrackInfo = true;
                                    Radio168744.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are opened through the asset manager, because the uri is a path
                // inside the assets folder.
                if (infoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String audioSource = infoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioSource : audioSource;
                        assetTask.execute(new AssetFileDescriptor[] {
                                this.getAssets().openFd(assetPath)
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio168744.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    Radio168744.this.showTrackInfo(infoItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its tags read from its uri by the stream metadata task.
                StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[] {
                        infoItem.uri
                });
                return;
            }

            // With no item, the progress dialog is removed by a post, after the current prepare
            // call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio168744.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Looks the time view up lazily, because onCreate does not cache it; text set while the view
     * is missing is dropped.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Recolours the control icons and texts. A colour of -1 means the text colour of the theme's
     * toolbar_theme is used; when that attribute is missing, the previous base colour stays. The
     * resolved colour is the base passed through the theme's tint.
     */
    private void applyToolbarColors(int color) {
        // onCreate passes -1; onToolbarSwatchReady passes the swatch's foreground, which may also
        // be -1.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColorBase = color;
            }
        } else {
            this.toolbarColorBase = color;
        }
        // Starts equal to the base and stays so when the theme has no toolbar_theme attribute.
        this.toolbarColorResolved = this.toolbarColorBase;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarColorResolved = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.toolbarColorBase);
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the base colour.
            playImage.setColorFilter(this.toolbarColorBase, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColorBase, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColorBase);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColorBase);
        }
        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColorBase, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. It checks, in order, that external storage is mounted, that
     * there is a playlist, that the index is valid, that the item is not a live stream, and, for
     * ringtones (type 1), that the device has a phone. It then hands the item, its folder and the
     * type to SetRingtoneService. Each failure shows a long toast naming the problem.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        // External storage must report the mounted state; any other state ends with a toast naming
        // the sound type.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackNumber) ? this.playlist.getItem(trackNumber) :
                        null;
                if (item != null) {
                    // A live stream has no file to install as a sound, so it is refused before the
                    // service starts.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds go ahead on
                    // devices without a phone.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder goes with the item so the service can find a bundled file under
                    // the playlist's asset folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Also records the text in statusText, so it is saved in the bundle and the stop-state checks
     * can compare against it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Plays one row. It sets the local current index, gives the playlist to the service and sends
     * a play intent with the index. The item comes from the adapter, so before refreshPlaylistView
     * has set an adapter only the index changes. If the service is not bound yet, the bind starts
     * and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Assumes onCreate has set recyclerView; the adapter itself may still be missing.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            // The service gets this playlist before the intent, so the index refers to these rows.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);

            this.startService(playIntent);
            // Nulling the cached title view makes updatePlaybackUi set the title again, because it
            // does so only when that view is null.
            this.trackTitleView = null;
            // Binding with the play intent creates the service if needed; the UI update then waits
            // for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * Names a sound type for messages: 1 is ringtone, 2 is notification sound, 4 is alarm sound;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    /**
     * True when the device reports a phone type other than 0 (none); a missing telephony manager
     * also counts as true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // Example: a tablet reporting phone type 0 returns false, so the ringtone menu entry is
        // not added and setRingtone refuses type 1.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * One private preferences file holds the saved shuffle and repeat modes, so writers and
     * getPlaylistMode must use this same file.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
    }

    // The saved shuffle mode is used first; the playlist and then the service are asked only
    // when none has been saved.
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the saved text no longer names a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Saves the first fully visible row under listIndex in this activity's own preferences;
     * refreshPlaylistView scrolls back to it. Also stores the playlist's player state name and
     * current index. Nothing is saved until the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, so 0 is
            // stored.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // getPreferences is private to this activity, unlike the shared player preferences.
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
     * True only when the service exists and holds a playlist that isSameAs this one; state
     * broadcasts and button updates are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name; it then checks that the cached file exists
     * on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. Called before the
     * menu exists, it only records the wish in refreshing, and onCreateOptionsMenu acts on it.
     */
    private void showRefreshing() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshing = pending;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending wish.
     */
    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    /**
     * Syncs title, time, polling and buttons with the service, and only when the service is
     * playing this playlist. Without a current track the time shows "0:00".
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when the cached title view is null, as after playTrack or
                // onStop, so broadcast-set titles are not overwritten on every refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop; the loop stops reposting once the service
                // is no longer playing.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to Radio168744_playlist.json through the manager service. The intent
     * carries only the file name, so the playlist object is handed over through the manager's
     * static slot before the start.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.action.SAVE",
                null, this, Radio168744_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168744_playlist.json");
        // Must come before startService so the service finds this playlist when it handles the
        // intent.
        Radio168744_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Moves the service onto a newly loaded or expanded playlist without losing its place. The
     * service is left alone only when its playlist neither matches the old local one nor isSameAs
     * the new one. Otherwise the current track's index is carried into the new list, the player
     * state is copied, and the new list becomes the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = this.audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the service playlist matches the local one, the index search is skipped and
                // only the player state is copied.
                if (!playingPlaylist.matches((Object) this.playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service reports as current; otherwise the item is looked up in
                    // the new list by identity, then by uri.
                    int playlistIndex = playingPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playlistIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem playingTrack = this.audioService.getCurrentItem();
                        if (playingTrack != null) {
                            playlistIndex = newPlaylist.indexOf(playingTrack);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copied so the list can show the service's playing or paused state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached both after a sync and when the service had no playlist; playerType is set to
            // the value this activity always uses.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Dispatches control taps by view id. Play, pause and stop need a service. Previous and next
     * go to the service only while it plays this playlist; otherwise they move the local selection
     * and redraw the list. The shuffle and repeat indicators cycle through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int menuItemId = v.getId();
        Intent player;
        // The nested checks form a chain on the view id; an id outside the seven handled ones
        // returns without acting.
        if (menuItemId != R.id.play) {
            if (menuItemId != R.id.pause) {
                if (menuItemId != R.id.stop) {
                    if (menuItemId != R.id.prev) {
                        if (menuItemId != R.id.next) {
                            if (menuItemId != R.id.indicator_shuffle) {
                                if (menuItemId != R.id.indicator_repeat) {
                                    return;
                                }
                                // Each tap moves on from the playlist's current repeat mode.
                                Playlist.RepeatMode oldMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                                switch (oldMode) {
                                    case OFF: {
                                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                        break;
                                    }
                                    case ONE_TRACK: {
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                        break;
                                    }
                                    case ALL_TRACKS: {
                                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                        break;
                                    }
                                }
                            } else {
                                // Each tap toggles between sequential and shuffle.
                                Playlist.ShuffleMode oldMode2 = this.getPlaylistMode();
                                // Only SEQUENTIAL counts as off, so any other saved mode switches
                                // to SEQUENTIAL with the shuffle-off toast.
                                Playlist.ShuffleMode newMode = oldMode2 == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                                String message = oldMode2 == Playlist.ShuffleMode.SEQUENTIAL ? this.getString(R.string.audio_shuffle_is_on) : this.getString(R.string.audio_shuffle_is_off);
                                this.setPlaylistMode(newMode, message);
                            }
                        } else if (this.isPlayingThisPlaylist()) {
                            // The service advances its own copy of the playlist; the list redraws
                            // when its state broadcast arrives.
                            player = new Intent(this.audioService.getNextAction(),
                                    null, this, this.audioService.getClass());
                            this.startService(player);
                        } else if (this.playlist != null) {
                            // Without playback here, next only moves the local selection by the
                            // manual rule, and the redraw shows the new current row.
                            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (this.isPlayingThisPlaylist()) {
                        player = new Intent(this.audioService.getPreviousAction(),
                                null, this, this.audioService.getClass());
                        this.startService(player);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (this.audioService != null) {
                    player = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(player);
                }
            } else if (this.audioService != null) {
                player = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                this.startService(player);
            }
        } else if (this.audioService != null) {
            // The service always gets this playlist before play, so tapping play switches it from
            // another playlist to this one.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            player = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            // With no playlist the index defaults to 0.
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            player.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
            player.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.startService(player);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * playlist index, which is how onContextItemSelected gets both back. The track-info entry
     * needs a non-null item; the sound entries depend on their flags, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int playlistIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(playlistIndex)) {
            AudioItem trackItem = this.playlist.getItem(playlistIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Group 6 is track info; the groups for ringtone, notification, alarm and share
                // are 1, 2, 3 and 4.
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Telephony is checked here as well as in setRingtone, so phones without a dialer
            // never see the entry.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the playlist index from the item id and the action from the group id. Cases that break
     * out of the switch still reach the final return of true, so any handled group reports the
     * selection as consumed even when nothing happened; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int playlistIndex = menuItem.getItemId();
        // -1 is the item id of entries not created by this menu, which the base class handles.
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 check write-settings access first, then storage permission, and then set
        // the sound; on API levels below 23 the first step always passes.
        switch (menuItem.getGroupId()) {
            case 1: {
                // Example: group 1 with ringtoneAllowed false breaks out of the switch and still
                // returns true.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, playlistIndex);
                    }

                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, playlistIndex);
                    }

                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, playlistIndex);
                    }

                    return true;
                }
                break;
            }
            // Shares the row's now-playing text as plain text through a chooser-free SEND intent;
            // a missing playlist or item shows an error toast and starts nothing.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String message = this.getNowPlayingText(item);
                            // Falls back to the station label, so a share message is never empty.
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.themeId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // matching fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.trackInfoItem = trackItem;
                        this.showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // Downloads a track and plays it when done. A play intent for AudioService carrying
            // index, player type, playlist id, manager action prefix, title and a pending reload
            // of the saved playlist is wrapped in a PendingIntent and handed to the cache service.
            // Live streams and items that cannot be downloaded are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps separate requests from
                        // being merged into one existing PendingIntent that has equal intent
                        // contents.
                        int reqCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        Intent playerIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY",
                                null, this, AudioService.class);
                        playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", playlistIndex);
                        playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio168744_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the player reload this playlist from its
                        // saved file when it starts without this activity.
                        Intent loadIntent = Radio168744_PlaylistManager.createLoadIntent(this, "Radio168744_playlist.json");
                        playerIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 create or reuse a PendingIntent under the fresh request code
                        // without extra behaviour.
                        PendingIntent playIntent = PendingIntent.getService(this, reqCode, playerIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to it as a DOWNLOAD intent with autoplay on.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(cacheIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues the download without autoplay; the unbound path sends AUTOPLAY false and no
            // play intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(trackItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row and always report the selection as handled.
            case 14:
            case 15: {
                this.playTrack(playlistIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets a track's progress. For the service's current track it also resets playback;
            // for other rows it only zeroes the cached progress, which needs the cache service.
            // The list redraws when either path ran.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean same = false;
                    // Example: the row is current in the playing playlist and no cache service is
                    // bound; playback resets and the list still redraws.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(playlistIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(playlistIndex), 0);
                        }

                        same = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(playlistIndex), 0);
                        same = true;
                    }

                    if (same) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached file directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by every group whose case breaks out of the switch, handled or not.
        return true;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar when allowed, and the refresh
     * item is kept only when needRefresh is set, reusing a spinner wish left from before the menu
     * existed. The base overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 means the item always shows as an action.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so showRefreshing before this point merely records the
        // wish.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The returned value from the base overload decides whether the menu is shown.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. result false lets the base class handle the item too; shuffle items
     * are handled here yet still return false, and the repeat items return false when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and then asks the manager to rebuild the playlist,
            // showing the spinner until the expanded broadcast arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Menu shuffle and repeat changes pass no message, so they show no toast.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            // Without a playlist the repeat items do nothing here and fall through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                result = false;
                break;
            }
            // The share text is built from the first source that gives one: the service's
            // now-playing text plus a shareable uri, then the local current item, then the station
            // label.
            case R.id.share: {
                String message = "";
                // The service's text is used whenever it has a track, even one from another
                // playlist; the no_track placeholder is not shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String playingTitle = this.audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0
                            && !playingTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, playingTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                // Ensures the share intent never carries empty text.
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.themeId));
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", message);
                startActivity(share);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        // The base class is asked only for items not handled here; its true wins, otherwise this
        // method's result is returned.
        if (!result && super.onOptionsItemSelected(item)) {
            return true;
        }

        return result;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the flow moves to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values must be set; either -1 means the user backed out earlier.
                if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and applies them to the saved
     * track index when the first result is 0 (granted). An empty result array, which happens when
     * the request is interrupted, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        switch (requestCode) {
            case 1: {
                // The length check guards against an empty results array before the first entry is
                // read.
                if (result.length > 0 && result[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 1);
                }
                break;
            }
            case 2: {
                if (result.length > 0 && result[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 2);
                }
                break;
            }
            case 3: {
                if (result.length > 0 && result[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, result);
                break;
            }
        }

        // Cleared for every request code, granted or not, so a stale track index cannot be reused.
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlists built from resources in onCreate never change, so they need no reload.
        if (!this.playlistExpandable) return;

        AdManager.reset();
        // Reads the status the manager service recorded, not any field of this activity.
        PlaylistStatus status = Radio168744_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else {
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        // The flag is set in onRetainCustomNonConfigurationInstance during a configuration change
        // and cleared here on every pause.
        this.resumedFromConfigChange = false;
    }

    /**
     * Marks that a configuration change is retaining state before the base class answers.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumedFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state onCreate reads back. A running fetch is saved as its item,
     * so the progress dialog and fetch restart; an open info dialog has its scroll offset read
     * from the live view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null item is stored; onCreate treats its presence as a fetch to resume.
        if (this.trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The offset is read from the view now, because the field itself is updated only here.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        // The refreshing flag lets the spinner come back after recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshing);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds to the audio service unless bound or binding is already under way, and registers the
     * three local receivers, each built fresh because onStop nulls them. It ends with a UI
     * refresh. onCreate must already have set broadcastManager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on each start, so changes made elsewhere take
        // effect.
        this.streamSource = PodcastPreferences.getPlayerType(this);
        // The START action with player type 3 is sent as part of the bind; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service events: state, now-playing text, position, track change and error.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes from the service if a binding from earlier is still connected; a fresh bind
        // refreshes later in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views, so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is busy, so a save does not race an expansion that will save
        // on its own.
        if (this.playlistExpandable && !Radio168744_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding goes only through serviceBound, so a bind still in flight keeps serviceBinding
        // set after stop.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the title view makes the next updatePlaybackUi set the title again from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    /**
     * Cancels any running fetch, drops the saved fetch item and stops the blink before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        if (this.blinkRunnable != null) {
            this.blinkRunnable.stop();
        }

        // Dropping the service reference keeps late callbacks from using a service this activity
        // no longer binds.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the foreground, -1 included,
     * goes to applyToolbarColors, which treats -1 as the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // The control bar is found under the music_controls id, the same id as the stub onCreate
        // inflates.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved state, reads the launch intent and obtains the playlist. An
     * expandable playlist is loaded through the manager unless the manager is already busy; any
     * other playlist is built at once from resource arrays. Ends with volume, ad, rotation and
     * colour setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio168744_activity_title);
        // The stub is swapped for the radio control layout.
        ViewStub radioControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // -1 is the no-id value, so the inflated root keeps the id from its own layout.
            radioControls.setInflatedId(-1);
            if (radioControls.inflate() == null) {
                radioControls.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list and its layout manager exist from here on; playTrack and the broadcast handlers
        // rely on recyclerView being non-null.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no theme id yet; the station default is used for share labels.
        if (this.themeId == -1) {
            this.themeId = StationLabels.getDefaultId(this);
        }

        boolean showingInfoDialog;
        // Restores dialog, title and refresh state. A saved fetch item makes showingInfoDialog
        // true even if the info dialog itself was closed, which affects the load below.
        if (savedInstanceState != null) {
            showingInfoDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingInfoDialog;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means the progress dialog is being restored and will refetch in
            // onPrepareDialog.
            if (this.trackInfoItem != null) {
                showingInfoDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the title through setTrackTitle also fills statusText.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfoDialog = false;
        }

        // A missing intent counts as not opened from a notification.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is read only on a fresh start, so rotation never replays the
            // launch track.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Fresh launches not opened from a notification start track 0 once playlist and service
        // are both ready.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // A load or expansion already under way is left to finish; its broadcast fills the
        // playlist later.
        if (!Radio168744_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168744_track_types,
                    R.array.Radio168744_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // An info dialog being shown or restored makes the load pass 0 instead of one day.
                this.loadPlaylist(!this.showingTrackInfo && !showingInfoDialog ? 86400000L : 0L);
            } else {
                // A playlist with nothing to expand is built from the resource arrays, using the
                // saved shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio168744/radio_playlist_594675_389039_168744";
                expander = expander.fromResources(this, R.array.Radio168744_track_files,
                        R.array.Radio168744_track_titles, R.array.Radio168744_track_descriptions,
                        R.array.Radio168744_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy. Expandable is recomputed only on a fresh start, because a
            // restore already read it from the bundle; the spinner shows if an expansion is
            // running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168744_track_types,
                        R.array.Radio168744_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio168744_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 applies the theme's toolbar text colour until the swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * seed playlist with the path, automatic expand mode, saved shuffle mode and repeat off is
     * handed over through the static slot, and the arrays go as resource ids. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent playerIntent = new Intent("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio168744_PlaylistManager.class);
        // The seed carries settings only; the track arrays travel in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168744/radio_playlist_594675_389039_168744";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Must be set before startService so the service finds the seed.
        Radio168744_PlaylistManager.setCurrentPlaylist(expander.build());
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168744_track_files);
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168744_track_titles);
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168744_track_descriptions);
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168744_track_types);
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168744_playlist.json");
        // Saving after expansion means the expanded broadcast does not save again.
        playerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playerIntent);
        this.showRefreshing();
    }

    /**
     * Shows the current playlist. The first call creates the adapter and later calls swap the
     * playlist into it. The list scrolls back to the saved row, and any launch auto-play starts
     * once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio168744);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistState, or row 0 when none was saved.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for the service; when it is missing, the requests stay pending for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                Playlist svcPlaylist = this.audioService.getPlaylist();
                boolean sameList = this.playlist.isSameAs(svcPlaylist);
                // Same rule as in onServiceConnected: the service is stopped, or paused on a
                // different playlist.
                boolean active =
                        this.audioService.isStopped() || this.audioService.isPaused() && !sameList;
                if (active) {
                    playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                // No default auto-play is pending, so nothing is cleared or played.
                if (!this.autoPlayPending) {
                    return;
                }
                Playlist svcPlaylist = this.audioService.getPlaylist();
                boolean sameList = this.playlist.isSameAs(svcPlaylist);
                boolean active =
                        this.audioService.isStopped() || this.audioService.isPaused() && !sameList;
                if (active) {
                    playTrack(0);
                }
            }

            // Cleared even when playback was not allowed, so auto-play is tried once.
            this.autoPlayPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, but only while the service is playing this
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A service busy with another playlist must not change this screen's buttons or title.
            if (!Radio168744.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlayerState constant; a missing or
                // unknown name throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Radio168744.this.audioService != null) {
                            Radio168744.this.setTrackTitle(Radio168744.this.audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing, so pause shows while the stream
                        // buffers; time and seek bar reset to zero.
                        Radio168744.this.updatePlayPauseButtons(true);
                        if (Radio168744.this.blinkRunnable != null && Radio168744.this.timeCurrentView != null) {
                            Radio168744.this.blinkRunnable.start();
                            Radio168744.this.timeCurrentView.setVisibility(0);
                        }

                        if (Radio168744.this.seekBar != null) {
                            Radio168744.this.seekBar.setProgress(0);
                        }
                        Radio168744.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio168744.this.seekBar == null) {
                            Radio168744.this.seekBar = (SeekBar) Radio168744.this.findViewById(R.id.seekbar);
                        }

                        if (Radio168744.this.seekBar != null) {
                            Radio168744.this.seekBar.setProgress(0);
                        }

                        Radio168744.this.setTimeText("0:00");
                        Radio168744.this.updatePlayPauseButtons(false);
                        if (Radio168744.this.blinkRunnable != null && Radio168744.this.timeCurrentView != null) {
                            Radio168744.this.blinkRunnable.start();
                            Radio168744.this.timeCurrentView.setVisibility(0);
                        }

                        // On stop the title is blanked unless it is the no_track placeholder,
                        // which stays.
                        if (Radio168744.this.statusText != null
                                && !Radio168744.this.statusText.equals(Radio168744.this.getString(R.string.no_track))) {
                            Radio168744.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio168744.this.updatePlaybackUi();
                        Radio168744.this.updatePlayPauseButtons(true);
                        if (Radio168744.this.blinkRunnable != null &&
                                Radio168744.this.timeCurrentView != null) {
                            Radio168744.this.blinkRunnable.start();
                            Radio168744.this.timeCurrentView.setVisibility(0);
                        }
                        break;
                    }
                    case Paused: {
                        Radio168744.this.updatePlayPauseButtons(false);
                        if (Radio168744.this.blinkRunnable != null) {
                            Radio168744.this.blinkRunnable.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = Radio168744.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0; the seek bar moves only if it exists, while the
            // time text always updates.
            if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio168744.this.seekBar != null) {
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    Radio168744.this.seekBar.setProgress(position);
                    Radio168744.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                Radio168744.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // When playback is stopped and the title is not the placeholder, new text is
                    // blanked so a stopped screen shows no track name.
                    if (Radio168744.this.audioService != null
                            && Radio168744.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio168744.this.statusText != null
                            && !Radio168744.this.statusText.equals(Radio168744.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // Empty or missing text shows the no_track string.
                    nowPlaying = Radio168744.this.getString(R.string.no_track);
                }

                Radio168744.this.setTrackTitle(nowPlaying);
                return;
            }
            // This test passes only for ERROR, so TRACK_CHANGED and other actions do nothing; an
            // error replaces the title with its message.
            if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio168744.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the disk and the
     * player. Cached flags without a file, or with caching disabled, are cleared; finished
     * downloads are flagged or reset; queued items are requeued when auto-download is on; and the
     * current track's state is set from the service. It returns whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168744 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Needs the playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Decided once before the loop; when another playlist is playing, the empty
                    // item stands in for the current one, so no row here counts as current.
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isAvailable(source)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(source);
                                // A cached flag survives only if caching is on and the file still
                                // exists; an unflagged DOWNLOADED record is flagged when the file
                                // exists, else reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Example: auto-download on and a QUEUED downloadable file is
                                // requeued; a row marked PLAYING that is no longer current becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Only the current row of the playing playlist may stay in a
                                    // playing or streaming state.
                                    this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state comes from the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    service = this.activity.audioCacheService;
                                    newState = this.activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // record untouched.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag and downloaded checks run; no playing
                    // states are touched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (this.activity.audioCacheService.isAvailable(source)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped after cancellation, when nothing changed, or when the list is
            // gone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the local playlist with the
     * manager's, reset repeat to off, apply the saved shuffle mode and move the service onto it.
     * NOT_LOADED starts an expansion instead. An ERROR for expanding hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the old
                // local playlist; a service with no playlist also counts.
                boolean sameAsSvcPlaylist = Radio168744.this.audioService != null
                        && (Radio168744.this.audioService.getPlaylist() == null
                        || Radio168744.this.audioService.getPlaylist().isSameAs(Radio168744.this.playlist));
                // Repeat always restarts as off after a load, whatever mode was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168744.this.getPlaylistMode();
                // The loaded playlist comes through the manager's static slot, not the intent;
                // null leaves everything unchanged.
                Playlist loadedPlaylist = Radio168744_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio168744.this.playlist = loadedPlaylist;
                    Radio168744.this.playlist.repeatMode = repeatMode;
                    Radio168744.this.playlist.shuffleMode = shuffleMode;
                    Radio168744.this.syncServicePlaylist(Radio168744.this.playlist);
                    Radio168744.this.refreshPlaylistView();
                    Radio168744.this.savePlaylist();
                    // A service that already followed the old local playlist is moved onto the new
                    // instance as well.
                    if (sameAsSvcPlaylist) {
                        Radio168744.this.audioService.setPlaylist(Radio168744.this.playlist);
                        Radio168744.this.audioService.playerType = 3;
                    }
                    Radio168744.this.updatePlaybackUi();
                    if (Radio168744.this.audioService != null && Radio168744.this.isPlayingThisPlaylist()
                            && Radio168744.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio168744.this.blinkRunnable != null) {
                            Radio168744.this.blinkRunnable.stop();
                        }
                    }
                }
                return;
            }

            // With no saved file, or one too old, the playlist is rebuilt from resources, which
            // also saves it.
            if ("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio168744.this.expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that it does not save, because the
                // expansion request already asked the manager to save.
                boolean sameAsSvcPlaylist = Radio168744.this.audioService != null
                        && (Radio168744.this.audioService.getPlaylist() == null
                        || Radio168744.this.audioService.getPlaylist().isSameAs(Radio168744.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168744.this.getPlaylistMode();
                Playlist newPlaylist = Radio168744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio168744.this.playlist = newPlaylist;
                    Radio168744.this.playlist.repeatMode = repeatMode;
                    Radio168744.this.playlist.shuffleMode = shuffleMode;
                    Radio168744.this.syncServicePlaylist(Radio168744.this.playlist);
                    Radio168744.this.refreshPlaylistView();
                    if (sameAsSvcPlaylist) {
                        Radio168744.this.audioService.setPlaylist(Radio168744.this.playlist);
                        Radio168744.this.audioService.playerType = 3;
                    }
                }

                // Hidden whether or not a playlist arrived, ending the spinner that expandPlaylist
                // started.
                Radio168744.this.hideRefreshing();
            } else if (!"com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.popularacudedicatii.Radio168744.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED needs no action.
                String statusMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf requires the status text to name a PlaylistStatus constant, or it
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio168744.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * onStart builds this receiver's filter from these two constants, so they must match the
         * actions the ringtone service sends.
         */
        static final String RINGTONE_SET =
                "com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET";
        static final String ERROR =
                "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                ERROR.equals(action);
            }
        }
    }
}
