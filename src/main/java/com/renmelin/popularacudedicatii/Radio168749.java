/*
 * Shows a playlist of radio stations and tracks in a RecyclerView and controls playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or obtained from
 * the Radio168749_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new m_playlist that is then shared with the audio service. onStart binds to AudioService and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * m_audioService and the receivers are live between those two calls. Context menu actions open a
 * track info dialog filled by background tasks, start a permission chain that ends in
 * SetRingtoneService, share a track, or manage cache downloads. The pending* fields and the
 * trackInfo* strings carry state across dialogs, permission prompts and activity recreation.
 */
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

public class Radio168749 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String ACTIVITY_TYPE_NAME = "Radio";
    /**
     * Evaluates to "radio_event", the lower-cased type name followed by "_event".
     */
    private final static String ANALYTICS_EVENT = ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
    /**
     * Name of the SharedPreferences file that getAudioPreferences opens; it holds the
     * PLAYLIST_MODE and REPEAT_MODE entries, apart from the activity's own preferences, which keep
     * the list position, player state and current track.
     */
    private final static String AUDIO_PREFERENCES = "com.renmelin.popularacudedicatii.AudioActivity";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Internal storage file that the playlist manager loads from, saves to and writes after
     * expanding; the same name goes into the playlist load PendingIntent built for the play-link
     * download path.
     */
    private final static String PLAYLIST_FILENAME = "Radio168749_playlist.json";
    /**
     * Selected on the cache service as soon as it connects, before the activity's own cache file
     * is merged into it.
     */
    private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Path given to every PlaylistExpander built here, in onCreate and in expandPlaylist, so both
     * ways of building the playlist produce one with the same path.
     */
    private final static String INITIAL_PLAYLIST_KEY = "Radio168749/radio_playlist_594675_389039_168749";
    /**
     * Not reassigned anywhere in this class, so isDetailActivity reports false.
     */
    private static boolean s_hasParentActivity = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker s_parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; the track
     * info dialog follows the progress dialog GET_TRACK_TITLE_DIALOG once its data has been
     * fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_TITLE_DIALOG = 3;
    // Context menu groups; the ringtone groups double as permission request codes
    private static final int CONTENT_MENU_RINGTONE = 1;
    private static final int IDR_NOTIFICATION_SOUND = 2;
    private static final int IDR_ALARM_SOUND = 3;
    private static final int CONTENT_MENU_SHARE_TRACK = 4;
    /**
     * Group id of the track info entry; onContextItemSelected answers it by storing the item and
     * opening the progress dialog.
     */
    private static final int IDM_POPUP_TRACK_INFO = 6;
    private static final int IDM_PLAY_LINK = 11;
    private static final int IDM_DOWNLOAD_LINK = 12;
    private static final int IDM_CANCEL_DOWNLOAD_LINK = 13;
    /**
     * Both link groups lead straight to playTrack in onContextItemSelected.
     */
    private static final int IDR_DIALOG_LINK = 14;
    private static final int IDR_DIALOG_LINK_NORMAL = 15;
    private static final int IDM_PAUSE = 16;
    private static final int IDM_STOP = 17;
    private static final int IDM_RESET = 18;
    private static final int IDM_DELETE_FILE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then re-checks the permission itself.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Background color received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int m_toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String m_statusText;
    /**
     * Set when m_playerConnection connects and cleared in onDestroy; it is null until the first
     * bind completes, which is why each use checks it.
     */
    private AudioService m_audioService;
    /**
     * Receiver fields are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver m_audioReceiver;
    private boolean m_cacheBound;
    /**
     * Cache service reference from m_cacheConnection; isCachedFileAvailable reports false without
     * it, and the context menu download and delete actions fall back to starting the cache service
     * with an intent.
     */
    private AudioCacheService m_audioCacheService;
    private SetRingtoneReceiver m_ringtoneReceiver;
    private PlaylistManagerReceiver m_playlistReceiver;
    private LocalBroadcastManager m_broadcastManager;
    /**
     * Cache sync task; onStop cancels it so it stops touching the list once the activity is no
     * longer visible.
     */
    private CacheSyncTask m_refreshTask;
    /**
     * Custom view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScroll;
    /**
     * Track info strings are set by showTrackInfo, saved in onSaveInstanceState and read back in
     * onCreate, so a recreated activity can refill the dialog; a null or empty string hides its
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; each fetch callback compares its own item with this field
     * by identity, so a result for an item that is no longer pending is dropped.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose statistics request failed with an error other than
     * ERROR_IO; isNewBadUrl compares against it so that stream is not queried again, and the value
     * survives recreation under the bundle key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource track types call for expansion; it selects loading from
     * PLAYLIST_FILENAME in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True after a fresh start that did not come from a notification; whichever of refreshList or
     * onServiceConnected first has both a playlist and a service clears it, starting track 0 when
     * the player allows.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean m_configChanging;
    protected RecyclerView m_recyclerView;
    protected LinearLayoutManager m_layoutManager;
    /**
     * Refresh action item, held only while needRefreshAction keeps it in the menu; null means a
     * request to show progress has to wait for onCreateOptionsMenu.
     */
    private MenuItem m_refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and onCreate treats a
     * saved true as a reason to load the playlist file with an age limit of 0.
     */
    boolean showingTrackInfo;
    private Playlist m_playlist;
    private CacheBinding m_cacheTicker;
    /**
     * Found lazily only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so
     * the progress code handles a null seek bar by updating the time text alone.
     */
    private SeekBar m_seekBar;
    private TextView m_timeCurrentView;
    private TextView m_trackTitleView;
    private ImageButton m_playButton;
    private ImageButton m_pauseButton;
    private ImageButton m_stopButton;
    /**
     * Station label id; onCreate fills it from StationLabels while it is still -1, and sharing
     * uses it for the fallback text when no track text is available.
     */
    int themeIndex = -1;
    /**
     * pendingRequestCode and pendingTrackIndex hold the ringtone group and track index across
     * permission prompts and the settings screen; -1 means nothing is pending, and each outcome
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * themeColor is replaced by applyToolbarTheme whenever a color is passed in or the toolbar
     * theme attribute resolves; tintColor is derived from it in the same method.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * playerBound is true from onServiceConnected until unbind or disconnect; bindRequested keeps
     * onStart from binding again while a bind is in flight, and onStop resets both after
     * unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Option flags that decide which context menu entries onCreateContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share item is pinned to the action bar in onCreateOptionsMenu; when false the
     * item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by each blinkScheduler tick so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from task
     * callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int m_rotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, read only on a fresh creation; -1
     * means none, and refreshList or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Build a user-visible string describing a track, suitable for sharing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        // Only a titled item gets metadata; otherwise the final branch uses the item's uri alone,
        // or an empty string for a null item or empty uri.
        if (item != null && item.title != null && item.title.length() > 0) {
            // Include what metadata we have
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Metadata goes in parentheses after the title, in the order album, artist, year,
            // joined by commas; for title "Song", album "Hits" and year "1999" with no artist the
            // result is "Song (Hits, 1999)", and with only a year it is "Song (1999)".
            if (hasAlbum || hasArtist || hasYear) {
                title = item.title + " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            } else {
                title = item.title;
            }
            // A shareable uri is added after a space, so the example above becomes "Song (Hits,
            // 1999) " followed by the uri; items whose uri is not shareable keep the text without
            // it.
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else {
            title = (item != null &&
                    item.uri != null && item.uri.length() > 0
                    ? item.uri : "");
        }
        // The built text is placed into the listening_to format string, so the returned sentence
        // wraps the title part even when that part is empty.
        title = this.getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Request the external storage permission (Android 6.0+) before
     * setting a ringtone, if it has not been granted yet.
     */
    private void checkStorageThenSetRingtone(int idm, int playIndex) {
        // Recorded first so onRequestPermissionsResult, which gets idm back as its request code,
        // knows which track to use; the ringtone group ids 1 to 3 serve as the request codes.
        this.pendingRequestCode = idm;
        this.pendingTrackIndex = playIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first; OK requests
            // the permission with the stored code, while Cancel, any other button or dismissal
            // clears the pending values so nothing is left waiting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display message first
                this.showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio168749.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio168749.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio168749.this.pendingRequestCode = -1;
                                        Radio168749.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio168749.this.pendingRequestCode = -1;
                                Radio168749.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system prompt appears at once, and its answer arrives
                // in onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        idm);
            }
        } else {
            // Permission already held: the matching ringtone type is set now and the pending
            // values cleared, since no callback will follow; an idm outside 1 to 3 sets nothing.
            switch (idm) {
                case CONTENT_MENU_RINGTONE:
                    this.setRingtone(playIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case IDR_NOTIFICATION_SOUND:
                    this.setRingtone(playIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case IDR_ALARM_SOUND:
                    this.setRingtone(playIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Start the playlist manager service to load the playlist from internal storage.
     */
    private void loadPlaylistFile(long maxFileAgeMilliSecs) {
        // Asks the playlist manager service to load PLAYLIST_FILENAME, passing how old the file
        // may be in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast that PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.LOAD", null,
                this, Radio168749_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Display the track info dialog
     *
     * @param item The audio item
     * @param stats Listener statistics if this is a shoutcast station, null otherwise.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing the pending item first makes any later callback for the same request fail its
        // identity check, so the dialog opens once per request.
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            // The dialog work is posted so it runs on the main thread whichever thread the fetch
            // callback used.
            this.uiHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it builds a new one with a fresh cancel listener.
                    Radio168749.this.removeDialog(GET_TRACK_TITLE_DIALOG);
                    String description;
                    // Listener statistics are used only when present and not the shared empty
                    // instance, which is compared by reference.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        // The song title, when present, is shown under the title with a blank line
                        // between them. For example, title "Hits" with song "Pop" shows "Hits",
                        // an empty line, then "Pop".
                        Radio168749.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;
                        // Each statistic becomes one line: online when status is non-zero, else
                        // offline, then current and unique listeners, peak, maximum and bitrate,
                        // each formatted from its string resource and joined by the line
                        // separator.
                        description = Radio168749.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep + Radio168749.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + sep + Radio168749.this.getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + sep + Radio168749.this.getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + sep + Radio168749.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Radio168749.this.trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // dialog shows title, statistics and description.
                    Radio168749.this.trackInfoShoutcast = description;
                    Radio168749.this.trackInfoArtist = "";
                    Radio168749.this.trackInfoAlbum = "";
                    Radio168749.this.trackInfoYear = "";
                    Radio168749.this.trackInfoDescription = item.description;
                    // Scroll is reset to the top for a newly opened dialog; a saved offset comes
                    // back only through recreation.
                    Radio168749.this.trackInfoScroll = 0;
                    Radio168749.this.showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog view.
                    Radio168749.this.showDialog(TRACK_INFO_DIALOG);
                    Radio168749.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle state
     *
     * @param mode The shuffle mode
     * @param msg  The text to display in a toast, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is written to the local playlist and to the service's playlist, which may be a
        // separate object, and then saved so getPlaylistMode returns it on later calls.
        if (this.m_playlist != null) {
            this.m_playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (this.m_audioService != null) {
            audioPlaylist = m_audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored as the enum name; getPlaylistMode turns it back into a ShuffleMode with
                // valueOf, and commit writes it synchronously.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Set the repeat state
     *
     * @param mode The repeat mode
     * @param msg  The text to display in a toast, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through its setRepeatMode method and the local playlist through its
        // field, then the mode name is persisted under REPEAT_MODE.
        if (this.m_audioService != null) {
            m_audioService.setRepeatMode(mode);
        }
        if (this.m_playlist != null) {
            this.m_playlist.repeatMode = mode;
        }
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message The message to display
     * @param listener Click listener
     * @param cancelListener Cancel listener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button constant; the cancel
        // listener covers a back press or touch outside, which fire no button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set whether the play or pause button is visible
     *
     * @param play     If true, show the pause button instead of the play button
     */
    private void updatePlayPauseButtons(boolean play) {
        // The pause button replaces play only when play is requested and the service is playing
        // this playlist; in every other case the play button shows. Buttons not yet cached are
        // looked up first.
        if (play && this.isPlayingPlaylist()) {
            if (m_playButton == null) {
                m_playButton = (ImageButton) findViewById(R.id.play);
            }
            if (m_playButton != null) {
                m_playButton.setVisibility(View.GONE);
            }
            if (m_pauseButton == null) {
                m_pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (m_pauseButton != null) {
                m_pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (m_playButton == null) {
                m_playButton = (ImageButton) findViewById(R.id.play);
            }
            if (m_playButton != null) {
                m_playButton.setVisibility(View.VISIBLE);
            }
            if (m_pauseButton == null) {
                m_pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (m_pauseButton != null) {
                m_pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param url The url
     * @return true if this is a new url
     */
    private boolean isNewBadUrl(String url) {
        // A null url gives false; otherwise the result is true unless the url equals the last one
        // that failed.
        if (url != null && !url.equals(this.lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the cache file exists on storage.
     *
     * @param filename The cache file name
     * @return true if the file exists
     */
    private boolean isCachedFileAvailable(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise true
        // when a file exists at the path the cache service builds for that name.
        return this.m_audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.m_audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Direct the user to the settings screen to allow writing system settings
     *
     * @param idm       The context menu item ID
     * @param playIndex The playlist index the context menu item was chosen for
     */
    private void requestWriteSettingsThenSetRingtone(final int idm, final int playIndex) {
        // Pending values are stored before the dialog so onActivityResult can continue the chain
        // when the user returns from the settings screen.
        this.pendingRequestCode = idm;
        this.pendingTrackIndex = playIndex;
        // Display message first
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; the return comes to onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                Radio168749.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio168749.this.pendingRequestCode = -1;
                                Radio168749.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio168749.this.pendingRequestCode = -1;
                        Radio168749.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hand a reloaded playlist to the audio service, keeping the track it is playing selected.
     *
     * @param playlist The reloaded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a bound service and a new playlist; when the service holds no
        // playlist the new one is handed over directly, skipping index matching.
        if (this.m_audioService != null && playlist != null) {
            Playlist servicePlaylist = this.m_audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index matching runs only when the service playlist no longer matches m_playlist;
                // if it is also not the same playlist as the new one, the method returns and the
                // service keeps its own playlist.
                if (!servicePlaylist.matches((Object) this.m_playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played; otherwise the item is looked up in the new playlist, first as an
                    // item and then by uri. If the playing item was at index 4 before and sits at
                    // index 2 now, index 2 becomes current; an item not found leaves the index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.m_audioService.getCurrentItem())) {
                        AudioItem current = this.m_audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before the service receives
                // it, so rows show the right state at once.
                playlist.playerState = this.m_audioService.getState();
            }
            this.m_audioService.setPlaylist(playlist);
            // Player type 3 is set on the service each time this activity hands it a playlist.
            this.m_audioService.playerType = 3;
        }
    }

    /**
     * Display a toast
     *
     * @param text The text to display
     */
    private void showToast(final String text) {
        // Null or empty text shows nothing; the Toast is created once and its text replaced on
        // later calls.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Radio168749.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Set the toolbar theme
     *
     * @param color   The foreground color, or -1 to use the theme's
     */
    private void applyToolbarTheme(int color) {
        int theme;
        // With -1 the foreground color is the text color of the toolbar theme attribute; if that
        // attribute does not resolve, themeColor keeps its previous value.
        if (color == -1) {
            // Get theme style foreground color
            theme = ThemeUtils.getAttributeResourceId(Radio168749.this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Radio168749.this, theme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        this.tintColor = this.themeColor;
        // The tint is derived from themeColor within the toolbar theme; without the attribute it
        // equals themeColor.
        theme = ThemeUtils.getAttributeResourceId(Radio168749.this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(Radio168749.this, theme),
                    this.themeColor);
        }
        // Apply control colors
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; title and time text get the same color.
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Start the service that sets a track as ringtone, notification or alarm sound.
     */
    private void setRingtone(final int playIndex, final int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and for the ringtone type a device with telephony; each failure shows its
        // own long toast and starts nothing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.m_playlist != null) {
                final AudioItem item = this.m_playlist.isValidIndex(playIndex) ? this.m_playlist.getItem(playIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the ringtone
                            // type, and its RINGTONE_SET or ERROR broadcasts reach
                            // SetRingtoneReceiver.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", this.m_playlist.folder);
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the time text
     *
     * @param text the time text
     */
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop leaves this cache in place.
        if (m_timeCurrentView == null) {
            m_timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (m_timeCurrentView != null) {
            m_timeCurrentView.setText(text);
        }
    }

    /**
     * Play a track via the service.
     *
     * @param index The track index
     */
    private void playTrack(int index) {

        // Make sure the index is the one chosen
        if (m_playlist != null) {
            // The chosen index is made current first so the service, given this playlist below,
            // starts from the same track.
            m_playlist.setCurrentIndex(index);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter) this.m_recyclerView.getAdapter();
        // The item is read through the adapter; without one, or without a service reference,
        // nothing is played.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && m_audioService != null) {
            m_audioService.setPlaylist(m_playlist);
            m_audioService.playerType = 3;
            // Auto resume is switched off, then the play action carries TRACK_INDEX to the service
            // class.
            m_audioService.setAutoResume(false);
            Intent intent = new Intent(m_audioService.getPlayAction(),
                    null, this, m_audioService.getClass());
            intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi fetch the new now-playing
            // text, since it sets the title only while that view is null.
            this.m_trackTitleView = null;
            // If the binding dropped, the same intent is used to bind again, and the UI refresh
            // waits for onServiceConnected.
            if (!this.playerBound) {
                this.bindRequested = true;
                this.bindService(intent, m_playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Display the track title
     *
     * @param title The title text
     */
    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so onSaveInstanceState can store it and
        // onCreate restore it.
        m_statusText = title;
        if (m_trackTitleView == null) {
            m_trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (m_trackTitleView != null) {
            m_trackTitleView.setText(title);
        }
    }

    /**
     * Get a ringtone type name
     *
     * @param type  The ringtone type
     *
     * @return The type name
     */
    private String ringtoneTypeName(int type) {
        int rid;
        // Maps the three RingtoneManager types to display names for toasts; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(rid);
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT;
    }

    private void expandPlaylist() {
        // The playlist object is handed over through the static setCurrentPlaylist, while resource
        // ids and options travel as intent extras.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio168749_PlaylistManager.class);
        // Set the pending playlist in the playlist manager object
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = INITIAL_PLAYLIST_KEY;
        // Shuffle comes from the saved preference through getPlaylistMode; repeat starts OFF for
        // every newly expanded playlist.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio168749_PlaylistManager.setCurrentPlaylist(builder.build());
        // Put the parameters in intent extras
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168749_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168749_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168749_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168749_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Make the service save the expanded playlist
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        this.startService(intent);
        // Let the user know we're busy
        startRefreshAnimation();
    }

    private void refreshList() {
        // Without the list view there is nothing to fill, and any autoplay request stays pending
        // for onServiceConnected.
        if (this.m_recyclerView == null) {
            return;
        }

        // Create the adapter
        if (this.m_recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls give the existing adapter the new playlist.
            this.m_recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.m_playlist, R.layout.audio_list_row_radio168749));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.m_recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.m_playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        // The position saved by savePlaybackState under listIndex is restored, defaulting to the
        // top of the list.
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (this.m_layoutManager != null) {
                this.m_layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; without the service the flags stay set for
        // onServiceConnected.
        if (this.m_playlist != null && this.m_audioService != null) {
            // An explicit track from the launch intent wins over autoPlayPending. Playback starts
            // only when the service is stopped, or paused on another playlist, so a track already
            // playing is not interrupted; the requested index is consumed either way.
            if (this.autoPlayTrack >= 0) {
                // We may need to start or restart playback
                boolean samePlaylist = this.m_playlist.isSameAs(m_audioService.getPlaylist());
                if (m_audioService.isStopped() || (m_audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay request nothing more happens.
                if (!this.autoPlayPending) {
                    return;
                }
                // Start playing if necessary
                boolean samePlaylist = this.m_playlist.isSameAs(m_audioService.getPlaylist());
                if (m_audioService.isStopped() || (m_audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Get the shared preferences for this app.
     *
     * @return The audio preferences
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Get the desired playlist mode.
     *
     * @return The playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Sources are tried in order: saved preference, then the local playlist, then the service,
        // then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = this.getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.m_playlist != null) {
                return this.m_playlist.shuffleMode;
            }
            if (this.m_audioService != null) {
                return m_audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Save the position of the list.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (this.m_layoutManager != null) {
            // Get the first visible item
            int firstCompletelyVisible = this.m_layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example with an empty list, is stored as 0 so refreshList
            // scrolls to the top.
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            // Save the current state of the playlist.
            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (this.m_playlist != null) {
                        // Player state name and current index are saved beside the list position
                        // in the activity's own preferences.
                        editor.putString("playerState", this.m_playlist.playerState.name());
                        editor.putInt("currentTrack", this.m_playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if the audio service is playing the current playlist.
     *
     * @return true if it is playing the current playlist, false otherwise
     */
    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a local playlist exists and the service's playlist is
        // the same playlist as this one.
        return (this.m_audioService != null &&
                this.m_playlist != null &&
                this.m_playlist.isSameAs(this.m_audioService.getPlaylist()));
    }

    /**
     * Check if we can write system settings
     *
     * @return true if we can, false otherwise
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Check if we have telephony hardware (i.e. we can make phone calls)
     *
     * @return true if we can make phone calls, false otherwise
     */
    private boolean hasTelephony() {
        // Telephony counts as present unless the manager reports PHONE_TYPE_NONE; a missing
        // manager also counts as present.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Start showing the refresh animation
     */
    private void startRefreshAnimation() {
        // If the menu item exists its action view is expanded now; otherwise
        // refreshProgressVisible remembers the request so onCreateOptionsMenu starts it once the
        // menu is built.
        boolean needDelay = false;
        if (this.m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.m_refreshMenuItem);
        } else {
            needDelay = true;
        }
        this.refreshProgressVisible = needDelay;
    }

    /**
     * Stop showing the refresh animation
     */
    private void stopRefreshAnimation() {
        // Collapses the action view when there is one and drops any deferred request.
        if (this.m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.m_refreshMenuItem);
        }
        this.refreshProgressVisible = false;
    }

    /**
     * Bring the now playing info up to date
     */
    private void updateNowPlayingUi() {

        // Make sure we are playing this playlist
        if (this.m_audioService != null && this.isPlayingPlaylist()) {

            // Get the current track
            int position;
            // Nothing changes while the service plays another playlist. With a track, the title is
            // set only if the title view is not cached, the time shows the position or "0:00" for
            // -1, and while playing progressUpdater is scheduled one second later.
            if (this.m_audioService.hasTrack()) {
                if (this.m_trackTitleView == null) {
                    this.setTrackTitle(this.m_audioService.getNowPlayingText());
                }
                // Show the position if appropriate
                position = this.m_audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Update the UI every second
                if (this.m_audioService.isPlaying() && this.m_timeCurrentView != null) {
                    this.m_timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // With no track the clock reads "0:00".
                this.setTimeText("0:00");
            }
            // Show/hide pause button
            this.updatePlayPauseButtons(this.m_audioService.isPlaying());
        }
    }

    /**
     * Save the playlist in private storage using the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist object goes through the static setCurrentPlaylist and the file name through
        // the intent; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.action.SAVE", null, this, Radio168749_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio168749_PlaylistManager.setCurrentPlaylist(this.m_playlist);
        this.startService(intent);
    }

    /**
     * CacheSyncTask
     *
     * Keeps the audio cache states in sync with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads; doInBackground dereferences it
         * without a check, so it has to be set before execute.
         */
        Radio168749 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with the files on storage and with the
         * player state, returning whether any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = activity.m_playlist;
            boolean changed = false;

            // Without a playlist or cache service nothing is checked and false is returned.
            if (playlist != null && activity.m_audioCacheService != null) {
                // The cache setting and the automatic download setting are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cleanEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.m_audioService != null) {
                    // currentItem is the service's track only when the service plays this
                    // playlist; otherwise an empty item from AudioItem.empty is used.
                    boolean samePlaylist = activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.m_playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.m_playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Check if it matches the current item
                            boolean same = item.isSameAs(currentItem);
                            if (activity.m_audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.m_audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    // Clear if the file is not available
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.m_audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged gets the flag if caching
                                    // is on and its file exists; otherwise its state falls back to
                                    // NONE.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.m_audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // If not, clear the status
                                        activity.m_audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, a queued item is queued again if it
                                // is downloadable and not a live stream; otherwise an item still
                                // marked PLAYING or STREAMING that is not the service's current
                                // track is set to STOPPED.
                                if (cleanEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start the download again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.m_audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !same)) {
                                    // The track is no longer playing
                                    activity.m_audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Reflect the player state on the current track
                            if (samePlaylist && same) {
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused, and no change in any other state.
                                CacheItem.CacheState state;
                                if (activity.m_audioService.isPlaying()) {
                                    state = activity.m_audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.m_audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.m_audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags and DOWNLOADED states are
                    // reconciled, as in the branch above.
                    int count = activity.m_playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.m_playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.m_audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.m_audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.m_audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.m_audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.m_audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.m_playlist != null) {
                AudioCacheService service = activity.m_audioCacheService;
            }

            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {

            // onPostExecute runs on the main thread; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean)result;

            // Refresh the list
            if (!this.isCancelled() && changed && activity.m_recyclerView != null) {
                RecyclerView.Adapter adapter = activity.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Override
    public void onItemClick(int index) {

        // Check for error
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics event details
        Radio168749.getAnalyticsEventName();
        Radio168749.this.getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        // Check index
        if (m_playlist != null && m_playlist.isValidIndex(index)) {
            // Set the title to the current list item
            AudioItem item = m_playlist.getItem(index);
            // Each entry uses the action as group id and the track index as item id;
            // onContextItemSelected reads both back. Nothing is added for an invalid index.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add the track info option
                menu.add(IDM_POPUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add other context menu items depending on options
            if (this.ringtoneAllowed && this.hasTelephony()) {
                // The ringtone entry also needs telephony, matching the check setRingtone makes
                // later.
                menu.add(CONTENT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(IDR_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(IDR_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(CONTENT_MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio168749_activity_title);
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
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports a detail activity only when there is no parent activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return !s_hasParentActivity;
    }

    /**
     * Asks the shared parent checker, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Proceed if we can write settings now
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // This returns nothing.  We have to check again.
            if (this.canWriteSettings()) {
                // Proceed
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // Both pending values must still be set; the chain then continues with the
                    // storage permission step, which may prompt again.
                    checkStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Done
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onClick(View v) {
        Intent playIntent;
        if (v != null) {
            switch (v.getId()) {
                // The play button hands this playlist to the service and starts its current track,
                // or track 0 when there is no playlist.
                case R.id.play:
                    if (this.m_audioService != null) {
                        this.m_audioService.setPlaylist(this.m_playlist);
                        this.m_audioService.playerType = 3;
                        playIntent = new Intent(this.m_audioService.getPlayAction(),
                                null, this, this.m_audioService.getClass());
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", this.m_playlist != null ? this.m_playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        // Analytics event details
                        Radio168749.getAnalyticsEventName();
                        Radio168749.this.getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop send their actions without checking which playlist the service is
                // playing.
                case R.id.pause:
                    if (this.m_audioService != null) {
                        playIntent = new Intent(this.m_audioService.getPauseAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.m_audioService != null) {
                        playIntent = new Intent(this.m_audioService.getStopAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        playIntent = new Intent(this.m_audioService.getPreviousAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(playIntent);
                    } else {
                        if (this.m_playlist != null) {
                            this.m_playlist.previous();
                            RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingPlaylist()) {
                        playIntent = new Intent(this.m_audioService.getNextAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(playIntent);
                    } else {
                        if (this.m_playlist != null) {
                            this.m_playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so the button switches between
                // SEQUENTIAL and SHUFFLE and shows a toast.
                case R.id.indicator_shuffle:
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF; the button cycles OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = (this.m_playlist != null && this.m_playlist.repeatMode != null) ? this.m_playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(repeatMode,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(repeatMode,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(repeatMode,
                                    this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set in onCreateContextMenu, and the group id the
        // action.
        final int idm = item.getItemId();

        if (idm != -1) {
            int playIndex = idm;
            switch (item.getGroupId()) {
                // Track info stores the item and shows the progress dialog; onPrepareDialog for
                // that dialog starts the fetch.
                case IDM_POPUP_TRACK_INFO:
                    if (this.m_playlist != null) {
                        AudioItem audioItem = this.m_playlist.getItem(playIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(GET_TRACK_TITLE_DIALOG);
                        }
                    }
                    break;
                // Each ringtone type first needs write-settings access, then storage permission;
                // the chain ends in setRingtone.
                case CONTENT_MENU_RINGTONE:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            checkStorageThenSetRingtone(CONTENT_MENU_RINGTONE, playIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(CONTENT_MENU_RINGTONE, playIndex);
                        }
                    }
                    break;
                case IDR_NOTIFICATION_SOUND:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            checkStorageThenSetRingtone(IDR_NOTIFICATION_SOUND, playIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(IDR_NOTIFICATION_SOUND, playIndex);
                        }
                    }
                    break;
                case IDR_ALARM_SOUND:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            checkStorageThenSetRingtone(IDR_ALARM_SOUND, playIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(IDR_ALARM_SOUND, playIndex);
                        }
                    }
                    break;
                // Shares the track text, falling back to the station label when the text is empty;
                // a missing playlist or item shows an error toast instead of the chooser.
                case CONTENT_MENU_SHARE_TRACK:
                    if (this.shareAllowed) {
                        int rid = 0;
                        Intent shareIntent = null;
                        if (this.m_playlist != null) {
                            AudioItem audioItem = this.m_playlist.getItem(playIndex);
                            if (audioItem != null) {
                                // Get the item to share
                                String text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = StationLabels.getLabel(this, themeIndex);
                                    text = this.getString(R.string.listening_to, text);
                                }
                                // Launch a chooser app
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                rid = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            rid = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (rid != 0) {
                            Toast.makeText(this, rid, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Both link groups play the track directly.
                case IDR_DIALOG_LINK:
                case IDR_DIALOG_LINK_NORMAL:
                    playTrack(playIndex);

                    // Analytics event details
                    Radio168749.getAnalyticsEventName();
                    Radio168749.this.getActivityTitleForAnalytics();
                    break;
                // Play-link downloads the track and then plays it: a PendingIntent for the audio
                // service is given to the cache service, which fires it once the file is ready.
                // Live streams and items that cannot be downloaded are skipped.
                case IDM_PLAY_LINK:
                    if (this.m_playlist != null) {
                        AudioItem audioItem = this.m_playlist.getItem(playIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // playlist load one from matching earlier ones, which
                            // PendingIntent.getService would otherwise hand back instead of new
                            // ones.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.m_playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                            // Provide the playlist data
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", playIndex);
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168749_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                            }
                            // Pending intent the audio service uses to have the playlist loaded
                            Intent playlistIntent = Radio168749_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The audio service gets a second PendingIntent that asks the playlist
                            // manager to load PLAYLIST_FILENAME.
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                            // Make a pending intent for the audio service
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts the cache service with the autoplay flag and the
                                // PendingIntent as extras.
                                if (this.m_audioCacheService != null) {
                                    this.m_audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // This will start the audio cache service if necessary.
                                    Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                            } else {
                                // Without a PendingIntent nothing is downloaded and the menu event
                                // still counts as handled.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Analytics event details
                            Radio168749.getAnalyticsEventName();
                            Radio168749.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download queues the track without autoplay, through the bound service or by
                // starting the cache service.
                case IDM_DOWNLOAD_LINK:
                    if (this.m_playlist != null) {
                        AudioItem audioItem = this.m_playlist.getItem(playIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Launch the audio manager
                            if (this.m_audioCacheService != null) {
                                this.m_audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                // This will start the audio cache service if necessary.
                                Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service.
                case IDM_CANCEL_DOWNLOAD_LINK:
                    if (this.m_playlist != null && this.m_audioCacheService != null) {
                        AudioItem audioItem = this.m_playlist.getItem(playIndex);
                        if (audioItem != null) {
                            this.m_audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist.
                case IDM_PAUSE:
                    if (this.m_audioService != null && this.m_playlist != null
                            && this.m_playlist.isSameAs(this.m_audioService.getPlaylist())
                            && this.m_playlist.isCurrentIndex(playIndex)) {
                        this.m_audioService.playerType = 3;
                        this.m_audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.m_audioService.getPauseAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case IDM_STOP:
                    if (this.m_audioService != null && this.m_playlist != null
                            && this.m_playlist.isSameAs(this.m_audioService.getPlaylist())
                            && this.m_playlist.isCurrentIndex(playIndex)) {
                        this.m_audioService.playerType = 3;
                        this.m_audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.m_audioService.getStopAction(),
                                null, this, this.m_audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Reset on the current track resets playback and its saved progress; on any other
                // track only the progress is set to 0 in the cache service. The list is redrawn
                // when either happened.
                case IDM_RESET:
                    if (this.m_audioService != null && this.m_playlist != null) {
                        boolean reset = false;
                        if (this.m_playlist.isSameAs(this.m_audioService.getPlaylist())
                                && this.m_playlist.isCurrentIndex(playIndex)) {
                            this.m_audioService.playerType = 3;
                            this.m_audioService.setAutoResume(false);
                            this.m_audioService.resetPlayback();
                            if (this.m_audioCacheService != null) {
                                this.m_audioCacheService.setItemProgress(this.m_playlist.getItemUri(playIndex), 0);
                            }
                            reset = true;
                        } else if (this.m_audioCacheService != null) {
                            this.m_audioCacheService.setItemProgress(this.m_playlist.getItemUri(playIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.m_recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent to the cache
                // service.
                case IDM_DELETE_FILE:
                    if (this.m_playlist != null) {
                        AudioItem audioItem = this.m_playlist.getItem(playIndex);
                        if (audioItem != null) {
                            if (this.m_audioCacheService != null) {
                                this.m_audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; each handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        // Set up broadcasts and title
        this.m_broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio168749_activity_title);

        // Inflate controls
        ViewStub viewStub;
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout.
        viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Set the layout and inflate it
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // Get the inflated view
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Get play button
        if (this.m_playButton == null) {
            // Play, pause and stop get this activity as click listener here; each is looked up
            // only if not cached yet.
            this.m_playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.m_playButton != null) {
            this.m_playButton.setOnClickListener(this);
        }
        // Get pause button
        if (this.m_pauseButton == null) {
            this.m_pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.m_pauseButton != null) {
            this.m_pauseButton.setOnClickListener(this);
        }
        // Get stop button
        if (this.m_stopButton == null) {
            this.m_stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.m_stopButton != null) {
            this.m_stopButton.setOnClickListener(this);
        }

        // Set up the list
        this.m_recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Content changes do not alter the list's own size, so the RecyclerView can skip relaying
        // out itself.
        this.m_recyclerView.setHasFixedSize(true);
        this.m_layoutManager = new LinearLayoutManager(this);
        this.m_recyclerView.setLayoutManager(this.m_layoutManager);

        // Get the default theme index
        if (this.themeIndex == -1) {
            this.themeIndex = StationLabels.getDefaultId(this);
        }
        boolean autoplay = false;
        // State saved by onSaveInstanceState is restored; the local autoplay flag becomes true
        // when the track info dialog was open or a fetch was pending.
        if (savedInstanceSate != null) {
            // Restore the saved state
            this.showingTrackInfo = savedInstanceSate.getBoolean("ShowingTrackInfo");
            autoplay = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceSate.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceSate.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                autoplay = true;
            }
            this.trackInfoTitle = savedInstanceSate.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceSate.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceSate.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceSate.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceSate.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceSate.getString("TrackInfoDescription");
            this.trackInfoScroll = savedInstanceSate.getInt("TrackInfoScrollY", 0);
            this.m_statusText = savedInstanceSate.getString("StatusText");
            if (this.m_statusText != null) {
                this.setTrackTitle(this.m_statusText);
            }
            this.refreshProgressVisible = savedInstanceSate.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceSate.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceSate.getBoolean("PlaylistIsExpandable");
        }

        // Check if we are starting from notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so a rotation does not replay it.
            this.autoPlayTrack = savedInstanceSate == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is requested only on a fresh start not launched from a notification.
        this.autoPlayPending = savedInstanceSate == null && !fromNotification;

        // Unless the manager is still busy there are two paths. An expandable resource playlist is loaded
        // from the cached file in the background. Otherwise the playlist is built synchronously
        // from the resource arrays.
        if (!Radio168749_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168749_track_types, R.array.Radio168749_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The file may be up to one day old, 24 × 60 × 60 × 1000 = 86,400,000 ms; with the
                // dialog open or a fetch pending the limit is 0.
                long maxFileAgeMilliSecs = !(this.showingTrackInfo || autoplay) ? (24 * 60 * 60 * 1000) : 0;
                this.loadPlaylistFile(maxFileAgeMilliSecs);
            } else {
                // Playlists that need no expansion are built here from the four resource arrays
                // with the same path, modes and owner as expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = INITIAL_PLAYLIST_KEY;
                builder = builder.fromResources(this,
                        R.array.Radio168749_track_files,
                        R.array.Radio168749_track_titles,
                        R.array.Radio168749_track_descriptions,
                        R.array.Radio168749_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.m_playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The playlist manager is still busy; its broadcast delivers the playlist
            if (savedInstanceSate == null) {
                // On a fresh start the expandable flag is computed here; after recreation it came
                // from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168749_track_types, R.array.Radio168749_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Check if the playlist is being expanded
            if (Radio168749_PlaylistManager.isExpanding(this)) {
                // The spinner is restarted only while expanding, not while loading.
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the AdView
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a default display is available.
        if (display != null) {
            this.m_rotation = display.getRotation();
        }

        // Set the theme
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id until removeDialog; onPrepareDialog runs
        // before every show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Create a custom view
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Show dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a later save does not mark the
                // dialog as open.
                builder = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Radio168749.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio168749.this.showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case GET_TRACK_TITLE_DIALOG:
                // The indeterminate progress dialog stays until showTrackInfo removes it or the
                // user cancels it.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, clears the pending item and removes
                        // the dialog so the next request builds a fresh one; with no task the
                        // dialog just closes.
                        if (Radio168749.this.pendingTask != null) {
                            Radio168749.this.pendingTask.cancel(true);
                            Radio168749.this.pendingTask = null;
                            Radio168749.this.pendingTrackItem = null;
                            Radio168749.this.removeDialog(GET_TRACK_TITLE_DIALOG);
                        }
                    }
                });
                return pdialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when
        // showShareAction is false.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a deferred animation request is started
        // now that the item exists.
        if (this.needRefreshAction) {
            // Set up the refresh action
            this.m_refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressVisible) {
                startRefreshAnimation();
            }
        } else {
            this.m_refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass runs, the content ad is loaded into the same container as in
        // onCreate.
        super.onDelayedAdLoad();
        // Initialize the AdView
        LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    @Override
    protected void onDestroy() {
        // Clean up task if we need to
        if (this.pendingTask != null) {
            // The fetch is cancelled so its callback cannot open dialogs on a destroyed activity.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;

        if (this.blinkScheduler != null) {
            this.blinkScheduler.stop();
        }

        this.m_audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch leaves false are offered to the superclass below.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                // Save the list position before the list is recreated
                this.savePlaybackState();
                // Expand the playlist
                this.expandPlaylist();
                // Analytics event details
                Radio168749.getAnalyticsEventName();
                Radio168749.this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share the current track
                String playingText = "";
                // The service's now-playing text is used unless it is empty or the no_track text,
                // and a shareable uri of its item is appended; without a service track the local
                // current item is described instead.
                if (this.m_audioService != null && this.m_audioService.hasTrack()) {
                    String title = this.m_audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        playingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.m_audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += audioItem.uri;
                    }
                } else if (this.m_playlist != null && this.m_playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.m_playlist.getCurrentItem();
                    playingText = this.buildNowPlayingText(audioItem);
                }
                // Handle no listening
                if (playingText.length() == 0) {
                    playingText = StationLabels.getLabel(this, themeIndex);
                    playingText = this.getString(R.string.listening_to, playingText);
                }
                // Launch a chooser app
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // Stop the audio service
                if (this.m_audioService != null) {
                    Intent playIntent = new Intent(this.m_audioService.getStopAction(),
                            null, this, this.m_audioService.getClass());
                    this.startService(playIntent);
                }
                break;
            // Shuffle items act and then report false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat items need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_off:
                if (this.m_playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.m_playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.m_playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            // Let super check
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Position and playlist state are saved on every pause, including the one before
        // recreation.
        super.onPause();
        // Save the current state of the playlist
        this.savePlaybackState();
        this.m_configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each row is a heading, a separator line and a text; a row shows only when its
                // string is non-empty, and the title falls back to track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // Fill in the dialog
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // year
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // description
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll as necessary
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the text has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Radio168749.this.trackInfoScroll);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_TITLE_DIALOG: {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // Live streams fetch listener statistics unless the URL failed before, in
                    // which case the dialog opens at once with empty statistics.
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadUrl(item.uri)) {
                            this.pendingTrackItem = item;
                            // Fetch the listener statistics
                            StreamInfoTask.ResultListener callbackLive =
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(ListenerStats stats) {
                                        // Results for an item that is no longer pending are
                                        // dropped.
                                        if (item == Radio168749.this.pendingTrackItem) {
                                            Radio168749.this.showTrackInfo(item, stats);
                                        }
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // A server that gives no statistics for this URL is not
                                        // asked again; onResult follows with empty stats.
                                        if (code != StreamInfoTask.ERROR_IO) {
                                            Radio168749.this.lastBadUrl = url;
                                        }
                                    }
                                };
                            // The task is kept in pendingTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            StreamInfoTask task = new StreamInfoTask(callbackLive);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        this.showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    this.pendingTrackItem = item;
                    // Other items fetch track info without statistics; asset items read from an
                    // asset file descriptor, the rest from their uri.
                    TrackInfoListener callback =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Files have no listener statistics; the dialog shows the item's
                                // own title and description.
                                if (item == Radio168749.this.pendingTrackItem) {
                                    Radio168749.this.showTrackInfo(item, null);
                                }
                            }
                        };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;
                        try {
                            // Resolve the path to the file within the asset folder
                            String filename = item.uri;
                            // The asset path is the playlist folder plus the uri; for folder
                            // "tracks" and uri "a.mp3" the task opens "tracks/a.mp3".
                            String folder = this.m_playlist != null ? this.m_playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, pending state is cleared and the
                            // dialog opens with empty statistics.
                            e.printStackTrace();
                            // Clear pending when done
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    public void run() {
                                        Radio168749.this.showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Remaining items are read from their uri by StreamMetadataTask.
                    StreamMetadataTask task = new StreamMetadataTask(callback);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, for example after a cancel, the progress dialog is removed
                // in a posted runnable.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        public void run() {
                            Radio168749.this.removeDialog(GET_TRACK_TITLE_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone group passed to requestPermissions; a grant sets that
        // type for the pending track, and a denial or empty result sets nothing.
        switch (requestCode) {
            case CONTENT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case IDR_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case IDR_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome, including codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Check status of playlist
        if (this.playlistExpandable) {
            // An expandable playlist is refreshed on return: EXPANDED expands again, SAVED reloads
            // the file allowing one day of age, and any other status leaves the list as it is.
            AdManager.reset();
            PlaylistStatus status = Radio168749_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load from saved file
                this.loadPlaylistFile(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Runs during a configuration change, after onPause has cleared the flag, so it stays set
        // until the next onPause.
        this.m_configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // scroll value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Find the scroll view
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScroll);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.m_statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if we have not already done so.
        if (!this.playerBound && !this.bindRequested) {
            // Binding with BIND_AUTO_CREATE creates the audio service if needed;
            // m_playerConnection completes the setup.
            this.bindRequested = true;
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.bindService(intent, m_playerConnection, BIND_AUTO_CREATE);
        }

        // Register for service notifications
        if (this.m_audioReceiver == null) {
            // Receivers use LocalBroadcastManager, so they hear broadcasts sent within this app's
            // process only.
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.m_audioReceiver = new AudioServiceReceiver();
            if (this.m_audioReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_audioReceiver, intentFilter);
            }
        }

        // Register for ringtone service notifications
        if (this.m_ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.m_ringtoneReceiver = new SetRingtoneReceiver();
            if (this.m_ringtoneReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager notifications
        if (this.m_playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.m_playlistReceiver = new PlaylistManagerReceiver();
            if (this.m_playlistReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_playlistReceiver, intentFilter);
            }
        }

        // Bring the UI up to date
        this.updateNowPlayingUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist as necessary
        if (this.playlistExpandable && !Radio168749_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved unless the manager is already saving or expanding.
            this.savePlaylist();
        }

        // Cancel any pending tasks
        if (this.m_refreshTask != null) {
            this.m_refreshTask.cancel(true);
            this.m_refreshTask = null;
        }

        // Disconnect from service
        if (this.playerBound) {
            // Unbinding resets both flags so the next onStart binds again.
            this.unbindService(this.m_playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }

        // Unregister for service notifications
        if (this.m_audioReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_audioReceiver);
            this.m_audioReceiver = null;
        }

        // Unregister for ringtone service notifications
        if (this.m_ringtoneReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_ringtoneReceiver);
            this.m_ringtoneReceiver = null;
        }

        // Unregister for playlist manager notifications
        if (this.m_playlistReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_playlistReceiver);
            this.m_playlistReceiver = null;
        }

        // Clear UI references
        this.m_trackTitleView = null;
        // Cached views are cleared so they are looked up again after the next start.
        this.m_seekBar = null;

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {

        // Set the background of the music controls
        if (color != -1) {
            // -1 means no swatch color and leaves the controls background unchanged; the tint then
            // goes to applyToolbarTheme, where -1 selects the theme's own color.
            this.m_toolbarColor = color;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.m_toolbarColor);
            }
        }

        // Apply theme colors
        this.applyToolbarTheme(tint);

    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the superclass shows for this screen.
        this.setContentView(R.layout.audio_main);
    }

    private ServiceConnection m_playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the ServiceBinder's serviceReference.
            ServiceBinder binder = (ServiceBinder)service;
            m_audioService = (AudioService)binder.serviceReference.get();
            playerBound = true;
            // Make sure the UI is up to date
            updateNowPlayingUi();
            // After the UI refresh, a paused player on this playlist stops the blinking time
            // display.
            if (m_audioService != null && isPlayingPlaylist()
                    && m_audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkScheduler != null) {
                    blinkScheduler.stop();
                }
            }
            // If the service already holds the same non-empty playlist, that object replaces the
            // local one so both share current index and state; otherwise the service receives the
            // local playlist.
            if (m_playlist != null && m_audioService != null) {
                Playlist servicePlaylist = m_audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one
                    if (m_playlist.isSameAs(servicePlaylist)) {
                        m_playlist = servicePlaylist;
                        m_audioService.playerType = 3;
                        m_audioService.setAutoResume(false);
                        // Update UI
                        PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    m_audioService.setPlaylist(m_playlist);
                    m_audioService.playerType = 3;
                    m_audioService.setAutoResume(false);
                }
                // Autoplay may start only when the service is stopped, or paused on another
                // playlist. An explicit AutoPlayTrack wins and also clears autoPlayPending;
                // otherwise a pending autoplay starts track 0.
                boolean canAutoPlay = m_audioService.isStopped() ||
                        (m_audioService.isPaused() && !m_playlist.isSameAs(m_audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio168749.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) Radio168749.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only playerBound is reset; m_audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection m_cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first, then the activity's own cache file is
            // merged into it.
            ServiceBinder binder = (ServiceBinder)service;
            m_audioCacheService = (AudioCacheService)binder.serviceReference.get();
            m_cacheBound = true;
            m_audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            m_audioCacheService.loadAndMerge("Radio168749_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the ticker.
            m_cacheBound = false;
            m_cacheTicker = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; it is started in the Preparing,
     * Stopped and Playing states and stopped when paused and in onDestroy.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (m_timeCurrentView != null) {
                        m_timeCurrentView.setVisibility(Radio168749.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                        Radio168749.this.blinkOn = !Radio168749.this.blinkOn;
                    }
                }
            });
    /**
     * Reschedules itself every 1000 ms while the service is playing, on the seek bar when one is
     * cached and on the time view otherwise; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_audioService != null) {
                if (m_seekBar != null) {
                    int position = m_audioService.getPosition();
                    if (position != -1) {
                        m_seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        m_seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Update the UI every second
                    if (m_audioService.isPlaying()) {
                        m_seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = m_audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Update the UI every second
                    if (m_audioService.isPlaying()) {
                        m_timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * AudioServiceReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle the message
            String action = intent.getAction();

            // Make sure we are playing this playlist
            if (!Radio168749.this.isPlayingPlaylist()) {
                return;
            }

            // The state extra holds a PlayerState name; an unknown name makes valueOf throw.
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // Update the button
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button, starts the blinking
                    // clock and resets progress to 0.
                    case Preparing:
                        // Show the title
                        if (m_audioService != null) {
                            setTrackTitle(m_audioService.getNowPlayingText());
                        }
                        // Show/hide pause button
                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && m_timeCurrentView != null) {
                            blinkScheduler.start();
                            m_timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Reset progress
                        if (m_seekBar != null) {
                            m_seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button and stops the blinking.
                    case Paused:
                        // Show/hide pause button
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.stop();
                        }
                        break;
                    // Stopped resets progress, shows the play button and starts the blinking; the
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        // Reset progress
                        if (m_seekBar == null) {
                            m_seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (m_seekBar != null) {
                            m_seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Show/hide pause button
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null && m_timeCurrentView != null) {
                            blinkScheduler.start();
                            m_timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (m_statusText != null &&
                                !m_statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time and schedules progress updates.
                    case Playing:
                        updateNowPlayingUi();
                        // Show/hide pause button
                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && m_timeCurrentView != null) {
                            blinkScheduler.start();
                            m_timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list
                RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                // Rows are redrawn after each state change so they reflect the new player state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (m_seekBar != null) {
                    // Update the seek bar
                    int tpos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    m_seekBar.setProgress(tpos);
                    setTimeText(TimeFormatter.format(tpos));
                } else {
                    int tpos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(tpos));
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the title in the control bar
                String title = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; a non-empty one is blanked while the service is
                // stopped and the current status is not the no_track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (m_audioService != null &&
                        m_audioService.getState() == AudioService.PlayerState.Stopped &&
                        m_statusText != null &&
                        !m_statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String message = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Let user know what's going on
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * AudioCacheServiceReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PlaylistManagerReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle the message
            String action = intent.getAction();

            // samePlaylist is worked out before m_playlist is replaced: true when the service has
            // no playlist or holds the old local one. A PLAYLIST_NOT_LOADED answer leads to
            // expandPlaylist instead.
            if ("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = (m_audioService != null &&
                        (m_audioService.getPlaylist() == null ||
                                m_audioService.getPlaylist().isSameAs(m_playlist)));
                Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode smode = Radio168749.this.getPlaylistMode();
                // Set the new playlist
                Playlist playlist = Radio168749_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist comes from the manager's static getter; repeat is reset to
                // OFF and shuffle taken from preferences before the service and list are updated
                // and the playlist saved.
                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = rmode;
                    m_playlist.shuffleMode = smode;
                    syncServicePlaylist(m_playlist);
                    refreshList();
                    // Save the playlist immediately
                    savePlaylist();
                    // Update service
                    if (samePlaylist) {
                        // When the service was on the old playlist or had none, it is given the
                        // new one even if syncServicePlaylist returned early.
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 3;
                    }
                    // Make sure the UI is up to date.
                    updateNowPlayingUi();
                    // A paused player on this playlist stops the blinking clock, as in
                    // onServiceConnected.
                    if (m_audioService != null && isPlayingPlaylist()
                            && m_audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.stop();
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand what we were given
                Radio168749.this.expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion results are handled like a load but without saving here, since
                // expandPlaylist asked the manager to save after expanding; the spinner stops even
                // when no playlist came back.
                boolean samePlaylist = (m_audioService != null &&
                        (m_audioService.getPlaylist() == null ||
                                m_audioService.getPlaylist().isSameAs(m_playlist)));
                Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode smode = Radio168749.this.getPlaylistMode();
                Playlist playlist = Radio168749_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = rmode;
                    m_playlist.shuffleMode = smode;
                    syncServicePlaylist(m_playlist);
                    refreshList();
                    if (samePlaylist) {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.Radio168749.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; ERROR_EXPANDING stops the spinner, and
                // the other statuses change nothing.
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_EXPANDING:
                            // Stop spinning refresh button
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
