/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView with play, pause, stop,
 * previous, next, shuffle and repeat controls, and drives playback by handing its playlist to a
 * bound AudioService and sending it action intents. onStart binds the service and registers three
 * local broadcast receivers; onStop saves, unbinds and unregisters them again. When the service
 * connects, the activity either adopts the service's copy of the same playlist or gives the
 * service its own, and may start playback once. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded or expanded by the Radio168731_PlaylistManager
 * service, which reports back through PLAYLIST_* broadcasts. Long-pressing a row opens a context
 * menu for track information, sharing, setting a ringtone, notification or alarm sound, and
 * download-cache actions. Dialog text, pending permission requests and UI flags live in fields
 * that onSaveInstanceState and onCreate carry across recreation.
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

/**
 * The activity passes itself to PlaylistAdapter in refreshPlaylistView as the context, the row
 * click listener and the context-menu listener, so row taps arrive in onItemClick and menu
 * building in onCreateContextMenu, while the transport buttons land in onClick.
 */
public class Radio168731 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * List shown on screen and sent to the service before each play command. It is null until it
     * is built from resources or delivered by the playlist manager. It can be replaced by the
     * service's own instance when both describe the same list, which lets the current index and
     * player state be shared.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Commands go to the
     * service as startService intents built from its action strings, so each control checks this
     * for null and does nothing while unbound.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Where it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent carrying the track URI.
     */
    private AudioCacheService audioCacheService;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    private PlayerType streamSource = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. It is consumed and reset to -1 by onServiceConnected or refreshPlaylistView, whichever
     * first has both a playlist and a bound service, and it wins over the plain autoPlay flag.
     */
    private int autoPlayTrackIndex = -1;
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private Toast toast = null;
    /**
     * -1 means no theme chosen yet; onCreate then takes StationLabels' default id, which also
     * names the station in share text when no track text is available.
     */
    int themeId = -1;

    /**
     * Each tick flips the time label between visible and invisible, so the elapsed time blinks
     * while playback is paused. startBlinking runs it on a Paused state, and stopBlinking halts it
     * and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() { if (timeCurrentView != null) { timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE); timeBlinkVisible = !timeBlinkVisible; } }
    });
    private int baseColor = -536870913;
    private int toolbarColorResolved = -536870913;

    private LocalBroadcastManager broadcastManager;
    /**
     * Polls the service's position once a second and shows it on the seek bar and time label. It
     * reposts itself only while the service reports isPlaying, so the loop ends by itself on pause
     * or stop and is restarted from updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentTime;
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the label then reads 0:00
                    // instead of a formatted time.
                    if ((currentTime = audioService.getPosition()) != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    // The delayed post uses the seek bar's own message queue, so the callback runs
                    // on the main thread like the rest of the UI code.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // Without a seek bar only the time label is kept up to date, and the loop is
                    // posted on that label's queue instead.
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
     * serviceBound is true between onServiceConnected and onStop; serviceBinding marks a bind
     * already requested, so onStart does not issue a second bindService while the first is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Callbacks for the AudioService binding; the connect callback is where the activity and the
     * service agree on one playlist and where a pending auto-play is finally carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder only holds a reference to the service, and get() is called at once to
            // cache the service in a field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist sync so the controls show the service's
            // current state straight away; paused playback of this playlist also restarts the
            // blinking time.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist that is the same list as this
                // one keeps its own instance, and the activity and adapter switch to it so the
                // highlighted row follows the service. A service with a different non-empty
                // playlist is left alone.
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
                    // Only an empty or missing service playlist gets this activity's list, so
                    // reconnecting never replaces what another screen is playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Auto-play may start only if the service is stopped, or paused on a different
                // playlist. Example: the service is playing this same playlist, so isStopped and
                // isPaused are both false, canAutoPlay is false, and reconnecting after a rotation
                // does not restart the track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Both auto-play triggers are cleared even when playback was not allowed, so a
                // later reconnect cannot start playback that the user did not just ask for.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) { playTrack(autoPlayTrackIndex); } autoPlayTrackIndex = -1; autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) { playTrack(0); } autoPlay = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Callbacks for the AudioCacheService binding; on connect the service is pointed at the shared
     * cache data file and then merges this playlist's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168731_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // The pending binding record is dropped together with the flag, since it belongs to
            // the connection that just ended.
            pendingConnection = null;
        }
    };

    private boolean cacheBound;
    private CacheBinding pendingConnection;
    /**
     * These flags decide both which context-menu entries are offered and whether selecting an
     * entry acts. As initialised, ringtone, notification and alarm entries stay hidden and Share
     * is offered.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Sound type (REQUEST_PERMISSION_RINGTONE, _NOTIFICATION or _ALARM) and list position waiting
     * on the write-settings or storage permission flow; REQUEST_NONE and POSITION_NONE, both -1,
     * mean nothing is pending.
     */
    private int pendingType = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the playlist and the service are both ready.
     */
    private boolean autoPlay;
    private boolean timeBlinkVisible = false;
    private CacheSyncTask syncTask;
    /**
     * Created on the main thread; metadata callbacks that may arrive on another thread post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * refreshMenuItem is the toolbar refresh action, present only when needRefresh is set.
     * refreshSpinning records a refresh animation requested before that item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True while the track info dialog should be showing; it is saved so the dialog is filled
     * again after recreation, and cleared when the dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist comes from the playlist manager's data file rather than straight from
     * resources; it enables the refresh action, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The following fields back the track info dialog. They are filled by setTrackInfo or a
     * metadata callback, read in onPrepareDialog, and saved and restored with the instance state.
     * trackInfoScrollY keeps the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * The lookup currently running for the info dialog; it is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and set to null once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose information is being fetched. It is non-null from the context-menu choice until
     * a result or a cancel, and it is saved as a parcelable so onPrepareDialog can start the
     * lookup again.
     */
    AudioItem pendingTrack;
    private int pendingPosition = -1;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int rotation = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Stream URL whose stats server last reported a non-IO error; it is written from the
     * StreamInfoTask error callback, hence volatile, and that URL is not queried again.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;

    /**
     * Rows report negative positions such as RecyclerView.NO_POSITION when they are no longer
     * bound; those taps are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions produce an empty menu, so no action can ever be chosen for a row that
        // does not exist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_DOWNLOAD_INFORMATION, position, 0, R.string.audio_context_menu_track_info);
            } else { // UNEXPECTED
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, matching the check that
            // startSetRingtone repeats later.
            if (ringtoneAllowed && isPhoneDevice()) { menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); }
            if (notificationAllowed) { menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmAllowed) { menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareAllowed) { menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share); }
        }
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio168731_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return ("Radio"); }
    @Override protected boolean getHandleCustomWindowColor() { return (false); }
    @Override public String[] getParentClassNamesArray() { return (getResources().getStringArray(R.array.activity_000_classes)); }
    @Override protected boolean isDetailActivity() { return (false); }
    @Override protected boolean isParentReachable() { return (parentNavigator.isReachable(this, "material")); }
    @Override protected boolean isToolbarEnabled() { return (true); }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a preferences file with a fixed name; the list scroll
     * position and track state go into the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != REQUEST_NONE && pendingPosition != POSITION_NONE) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else { // UNEXPECTED
                pendingType = REQUEST_NONE;
                pendingPosition = POSITION_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist goes to the service first, so the play intent's TRACK_INDEX
                    // refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) { final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); startService(pauseIntent); }
            } else if (viewId == R.id.stop) {
                if (audioService != null) { final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); startService(stopIntent); }
            } else if (viewId == R.id.prev) {
                // While the service is playing this playlist, it moves to the previous track.
                // Otherwise only the local current index moves and the rows are rebound to move
                // the highlight; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); startService(prevIntent);
                } else if (playlist != null) {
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
                // The same split as previous: the service advances when it owns this playlist,
                // otherwise the local index moves with AdvanceMode.MANUAL and only the highlight
                // changes.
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
                // Toggles between sequential and shuffle based on the stored mode from
                // getPlaylistMode, so the toggle follows the saved preference even when no
                // playlist exists yet.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or a null mode counts as OFF, so the first tap always turns on single-track
                // repeat.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case GROUP_DOWNLOAD_INFORMATION: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position); if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Only the track is stored here; showing the progress dialog triggers
                            // onPrepareDialog, which starts the actual metadata lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // On API 23 and later, setting a system sound needs write-settings
                        // permission first. Without it the user is asked, and the request resumes
                        // in onActivityResult with the pending type and position.
                        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position); else requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
                        return true;
                    }
                    break;
                }
                case GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position); else requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, position);
                        return true;
                    }
                    break;
                }
                case GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_ALARM, position); else requestWriteSettings(REQUEST_PERMISSION_ALARM, position);
                        return true;
                    }
                    break;
                }
                case GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null; if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position); if (item1 != null) {
                                // Share text is built from the row's title, tags and shareable
                                // URI; if it comes out empty, the station label from StationLabels
                                // is used in the listening_to string instead.
                                String message = getListeningText(item1);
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
                case GROUP_PLAY_TRACK:
                case GROUP_RESUME_TRACK: {
                    // Play and resume both use playTrack, which sets the index and sends a play
                    // intent with it.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PLAY_TRACK_WHEN_DOWNLOADED: {
                    if (playlist != null) {
                        // Only downloadable tracks that are not live streams can be downloaded;
                        // anything else falls through with no action.
                        AudioItem audioItem = playlist.getItem(position); if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String androidUri = audioItem.uri;
                            // Queues the download with an intent that starts playback when the download completes
                            int requestIndex = IdGenerator.next();
                            // Builds the play request that is fired once the download finishes. It
                            // carries the track index, the playlist id, the manager's action
                            // prefix, the title and a PendingIntent that reloads the playlist
                            // file, so the service can rebuild the list even if this activity is
                            // gone. Each PendingIntent gets a fresh request code from IdGenerator
                            // so that one does not replace another.
                            Playlist thisPlaylist = playlist; final String title = audioItem.title; Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class); playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", position); playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3); if (thisPlaylist != null) { playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", thisPlaylist.id); } playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168731_PlaylistManager.getActionPrefix()); if (title != null && !title.isEmpty()) { playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title); } Intent loadIntent = Radio168731_PlaylistManager.createLoadIntent(this, "Radio168731_playlist.json"); playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)); PendingIntent playPendingIntent = PendingIntent.getService(this, requestIndex, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY set and the same pending
                                    // play request starts the cache service.
                                    audioCacheService.download(androidUri, false, true, playPendingIntent);
                                } else {
                                    // Start the download service
                                    Intent intent1 = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", androidUri); intent1.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true); intent1.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", playPendingIntent); startService(intent1);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position); if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String androidUri = audioItem.uri;
                            if (audioCacheService != null) {
                                // Plain download without auto-play, either through the bound
                                // service or through a DOWNLOAD intent with AUTOPLAY false.
                                audioCacheService.queueDownload(androidUri);
                            } else {
                                Intent intent1 = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", androidUri); intent1.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false); startService(intent1);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_PAUSE_TRACK: {
                    if (audioService != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so a long press on another row cannot
                        // stop unrelated playback.
                        boolean isCurrent = (playlist != null ? (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false);
                        if (isCurrent) {
                            audioService.playerType = 3; audioService.setAutoResume(false); final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); startService(pauseIntent);
                        }
                    }
                    break;
                }
                case GROUP_STOP_TRACK: {
                    if (audioService != null) {
                        boolean isCurrent = (playlist != null ? (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false);
                        if (isCurrent) {
                            audioService.playerType = 3; audioService.setAutoResume(false); final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); startService(stopIntent);
                        }
                    }
                    break;
                }
                case GROUP_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // Resetting the current track restarts playback in the service and clears
                        // its saved progress; any other row only has its saved progress set to 0
                        // in the cache. The rows are rebound only when one of these happened.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            // Resets the list item
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position); if (audioItem != null) {
                            String androidUri = audioItem.uri;
                            if (audioCacheService != null) {
                                // Deletes the downloaded file for this track's URI, through the
                                // bound service or a DELETE intent.
                                audioCacheService.deleteFile(androidUri);
                            } else {
                                Intent intent1 = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", androidUri); startService(intent1);
                            }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168731_activity_title);
        
        // The stub is swapped for the radio controls layout; NO_ID keeps the inflated view from
        // taking the stub's id, and the stub is hidden if inflation returns nothing.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls); if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View radioControlsBlock = viewStub.inflate(); if (radioControlsBlock == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip remeasuring itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) { themeId = StationLabels.getDefaultId(this); }

        final boolean haveSavedInstanceState = (savedInstanceState != null);
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track whose info was still being fetched counts as showing info, which sets the
            // playlist load's maximum age to 0 below.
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
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // start the same track again.
            autoPlayTrackIndex = savedInstanceState == null ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification has fromNotification true, so autoPlay is false
        // and playback is left as the service has it; a normal first launch gets autoPlay true.
        autoPlay = (!haveSavedInstanceState) ? !fromNotification : false;

        // Load existing or expand new playlist
        if (!Radio168731_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded by the playlist manager service, and the result
            // arrives later through PlaylistManagerReceiver; otherwise the list is built here at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168731_track_types, R.array.Radio168731_track_files);

            if (playlistExpandable) {
                // Start loading the playlist from the data file
                needRefresh = true;
                // The maximum age goes to the manager as MAX_AGE_MILLISECS: 86,400,000 ms is 24
                // hours, and it drops to 0 while the track info dialog is being restored.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander builds the list from the file, title, description and type arrays,
                // with repeat off and shuffle from the saved preference, and records this class as
                // the owner.
                expander.path = "Radio168731/radio_playlist_594675_389039_168731";
                expander = expander.fromResources(this, R.array.Radio168731_track_files, R.array.Radio168731_track_titles, R.array.Radio168731_track_descriptions, R.array.Radio168731_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Just updates the user interface for the action bar, to start the progress indicator
            if (savedInstanceState == null) { needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168731_track_types, R.array.Radio168731_track_files); }
            if (Radio168731_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }

        // Volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keeps the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); if (display != null) { rotation = display.getRotation(); }

        // -1 tells applyColor to take the text colour from the toolbar theme.
        applyColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = view;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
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
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // a later request builds and prepares a fresh one.
                diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                     public final void onCancel(final DialogInterface dialogInterface) {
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The Share action always shows in the toolbar with its own icon while showShareAction is
        // set, and is removed otherwise.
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

        // The refresh action exists only for playlists that can be refreshed. A refresh animation
        // requested before the menu existed, shown by refreshSpinning, starts now that the item is
        // available.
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
            case R.id.refresh: {
                // The list position is saved before the playlist is expanded again, so the scroll
                // position can be restored when the new list arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This menu choice always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            case R.id.share: {
                String message = "";
                // Share text prefers what the service is playing: its now-playing text, unless it
                // is empty or the no_track placeholder, followed by the item's URI when that can
                // be shared. Otherwise the playlist's current item is used, and as a last resort
                // the station label.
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
        savePosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title string, so
                            // the title line never appears blank.
                            String trackTitle = trackInfoTitle; if (trackTitle != null && trackTitle.length() > 0) { titleText.setText(trackTitle); } else { trackTitle = getString(R.string.track_has_no_title); titleText.setText(trackTitle); }
                        }

                        // Each of the artist, album, year, stream and description rows shows its
                        // heading, divider and text only when the value is non-empty, and all
                        // three are hidden otherwise.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        String artist = trackInfoArtist;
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

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        String album = trackInfoAlbum;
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

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        String year = trackInfoYear;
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

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        String shoutcast = trackInfoShoutcast;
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

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        String description = trackInfoDescription;
                        if (description != null && description.length() > 0) {
                            if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                            if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                            if (descriptionText != null) {
                                descriptionText.setText(description);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the dialog has laid out
                                    // the text; done at once, the scroll range could still be zero
                                    // and the restored offset would be lost.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            }
            case DIALOG_FETCH_TRACK_INFO: {
                final AudioItem pendingTrack1 = pendingTrack;
                if (pendingTrack1 != null) {
                    // Live streams ask StreamInfoTask for listener stats unless their URL last
                    // failed. Other tracks read their tags, from the asset file descriptor for
                    // bundled files or from the URI through StreamMetadataTask.
                    boolean castingAudio = pendingTrack1.type.isLiveStream();
                    if (castingAudio) {
                        // isNewBadHtml is false for a null URL or for the URL that failed last
                        // time, and the info dialog then opens at once with empty stats.
                        boolean newStream = isNewBadHtml(pendingTrack1.uri);
                        if (newStream) {
                            pendingTrack = pendingTrack1;

                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(final ListenerStats stats) {
                                    showTrackInfo(pendingTrack1, stats);
                                }

                                @Override
                                public final void onError(final String url, final int code) {
                                    // A server that gives no stats for this URL is remembered in lastBadHtml,
                                    // so it is not queried again. onResult follows with empty stats.
                                    if (code != StreamInfoTask.ERROR_IO) lastBadHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            String[] args = { pendingTrack1.uri };
                            task.execute(args);
                        } else {
                            showTrackInfo(pendingTrack1, ListenerStats.empty());
                        }
                    } else {
                        pendingTrack = pendingTrack1;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                // A null trackInfo means the tags could not be read; the fields stay empty.
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                // The task and pending track are cleared before the UI work is
                                // posted, so a recreation from this point does not start the
                                // lookup again.
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // The dialog work is posted to the main thread handler because
                                    // the callback may run off the UI thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                                            trackInfoTitle = pendingTrack1.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = (artist != null ? artist : "");
                                            trackInfoAlbum = (album != null ? album : "");
                                            trackInfoYear = (year != null ? year : "");
                                            trackInfoDescription = pendingTrack1.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        } });
                                }
                            }
                        };
                        if (pendingTrack1.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String assetFilename = pendingTrack1.uri;
                                String audioFolder = (playlist != null ? playlist.folder : null);
                                // Example: folder "Radio" and uri "a.mp3" open "Radio/a.mp3"; a
                                // null or empty folder opens "a.mp3" directly.
                                String assetUri = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + assetFilename : assetFilename;
                                AssetFileDescriptor assetFile = getAssets().openFd(assetUri);
                                AssetFileDescriptor[] args = { assetFile };
                                task.execute(args);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_FETCH_TRACK_INFO);

                                            trackInfoTitle = pendingTrack1.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = pendingTrack1.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        } });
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
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_FETCH_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(final int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE); } break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION); } break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM); } break;
            }
            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }
        pendingType = REQUEST_NONE;
        pendingPosition = POSITION_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168731_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Starts refresh immediately
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, and so a recreation, in progress; onPause resets the flag.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the dialog text, fetch state, refresh flags and title. The scroll offset is read from
     * the live dialog only while the info dialog is showing.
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

        streamSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service when it is not running yet.
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service all go to AudioServiceReceiver.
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
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Load, not-loaded, save, expand and error reports from this playlist's manager go to
            // PlaylistManagerReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio168731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true); syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false; serviceBinding = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting the title view makes updatePlaybackUi set the title again on the next start,
        // since it writes the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the title colour goes on to
     * applyColor, where -1 again means the theme colour.
     */
    @Override protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout background = (LinearLayout)findViewById(R.id.music_controls);
            if (background != null) { background.setBackgroundColor(toolbarColor); }
        }

        applyColor(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(final String messageText, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The view is looked up lazily because onStop clears cached views and the controls are
     * inflated from a stub.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) { timeCurrentView = (TextView)findViewById(R.id.time_current); }
        if (timeCurrentView != null) { timeCurrentView.setText(text); }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    /**
     * An override of -1 takes the text colour from the toolbar theme; any other value is used as
     * it is. The play, pause and stop icons and the title and time text are tinted with baseColor.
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
     * Needs mounted external storage. Live streams are refused, and so are ringtones on devices
     * without telephony; otherwise the item, its playlist folder and the RingtoneManager type go
     * to SetRingtoneService.
     */
    private void startSetRingtone(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null; if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) { // No ringtones on Wi-Fi only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                        setSoundIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
                        // Starts the service that sets the sound
                        startService(setSoundIntent);
                    }
                } else { // UNEXPECTED
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else { // UNEXPECTED
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // UNEXPECTED
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list becomes the shown
     * playlist, NOT_LOADED starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This local autoPlay shadows the field: it is true when the service has no
                // playlist or the same list, and only then does the service receive the new
                // instance.
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }

                // A loaded list always starts with repeat off and takes the shuffle mode from the
                // saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio168731_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylistFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing to load, so the list is expanded from resources, which starts the
                // refresh animation.
                expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    autoPlay = (oldServicePlaylist == null || oldServicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio168731_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not an expanded list came back.
                stopRefreshAnimation();
            } else if ("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // So far nothing
            } else if ("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException on a name outside the enum.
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
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row and may start playback. Without a bound service the auto-play request stays
     * set for onServiceConnected to handle.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168731));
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
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: paused on this same list gives false || (true && false), which is
                // false, so nothing is played.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else if (autoPlay) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
            } else {
                // No auto-play was requested, so the field needs no reset.
                return;
            }
            autoPlay = false;
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager reads the JSON file and decides by MAX_AGE_MILLISECS whether it is fresh
        // enough; the answer comes back as a broadcast.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.action.LOAD", null, this, Radio168731_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168731_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Load the playlist from the file
        startService(intent);
    }

    private void expandPlaylist() {
        // Start a playlist manager service to expand the playlist
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168731_PlaylistManager.class);

        // The template playlist must be set on the manager before the EXPAND intent starts it,
        // because the manager reads it from there.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168731/radio_playlist_594675_389039_168731";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // For the playlist manager to expand the playlist
        Radio168731_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168731_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168731_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168731_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168731_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168731_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, so the EXPANDED handler
        // does not save it again.
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Starts the expansion (which is put in the Service to work in the background)
        startService(intent);

        // Updates the main UI
        startRefreshAnimation();
    }

    /**
     * Hands a new playlist to the service while keeping the service's track selected in it and
     * copying the player state. A service playlist that neither matches the current list nor is
     * the same list as the new one is left untouched.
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
                    // The service list's index is trusted only if its item equals the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // identity, then by URI. Example: the item is not found by identity but its
                    // URI is at row 4, so row 4 becomes current.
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
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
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

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same list as the one shown; the receivers
        // and the controls use this to ignore other playlists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private String getSoundTypeName(final int type) {
      switch (type) {
            case RingtoneManager.TYPE_RINGTONE: { return (getString(R.string.ringtone)); }
            case RingtoneManager.TYPE_NOTIFICATION: { return (getString(R.string.notification_sound)); }
            case RingtoneManager.TYPE_ALARM: { return (getString(R.string.alarm_sound)); }
            // Only the three RingtoneManager types are expected here; any other value throws
            // IllegalArgumentException.
            default: { throw new IllegalArgumentException("Invalid type: " + type); }
        }
    }

    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    private void playTrack(final int position) {
        // The index is set first so the adapter highlights the right row even when the service is
        // not bound and nothing plays.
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

            // Clearing the cached title view makes the next updatePlaybackUi write the new track's
            // title.
            trackTitleView = null;

            // When the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds title (album, artist, year) from whichever tags exist, appends a shareable URI, and
     * wraps the result in listening_to. Example: title "Song", artist "Artist", year "2001", no
     * album gives "Song (Artist, 2001)". An untitled item uses its URI instead.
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
     * Does nothing unless the service is playing this playlist. It fills in the title once, shows
     * the position or 0:00, restarts the one-second updater while playing, and sets the play and
     * pause buttons.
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
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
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
     * The new mode goes to the service, the playlist and the REPEAT_MODE preference; commit writes
     * it synchronously before the toast.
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
     * The saved PLAYLIST_MODE wins; without it the playlist's mode, then the service's, then
     * SEQUENTIAL are used. A saved name outside the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode defaults to sequential
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) { return playlist.shuffleMode; }
            if (audioService != null) { return audioService.getShuffleMode(); }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The mode is set on both playlist objects, since the service may hold a different instance
     * than the activity, and then saved.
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

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
     * state and current track in the activity's preferences.
     */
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
     * Before API 23 (M) writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { writeSettingsAllowed = Settings.System.canWrite(this); } else { writeSettingsAllowed = true; }
        return (writeSettingsAllowed);
    }

    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    private final static int REQUEST_NONE = -1;
    private final static int POSITION_NONE = -1;

    /**
     * Records the pending request and asks the user. OK opens the system write-settings screen for
     * this package with request code 50, and the flow resumes in onActivityResult; Cancel or
     * dismissing drops the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS); break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = REQUEST_NONE;
                        pendingPosition = POSITION_NONE;
                        break;
                }
            } };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingType = REQUEST_NONE;
                pendingPosition = POSITION_NONE;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * True for a non-null URL that is not the one whose stats lookup last failed.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The playlist is handed over through the manager's current playlist before the SAVE intent
     * starts it.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.renmelin.popularacudedicatii.Radio168731.PlaylistManager.action.SAVE", null, this, Radio168731_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168731_playlist.json");
        Radio168731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopRefreshAnimation() {
        // Stop refresh animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Before the menu is built the request is only recorded in refreshSpinning, and
     * onCreateOptionsMenu starts the animation once the item exists.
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

    private void stopBlinking() {
        // The label is forced visible after the timer stops, so a pause that ends mid-blink never
        // leaves the time hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /**
     * Ids for showDialog: the track info dialog and the progress dialog shown while its data is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { if (isPlaying) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { if (isPlaying) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    /**
     * These values are used as the sound type in pendingType and also as the request codes for the
     * storage permission.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1, REQUEST_PERMISSION_NOTIFICATION = 2, REQUEST_PERMISSION_ALARM = 3;

    /**
     * May be called from the stats task's thread: the task fields are cleared here, and the dialog
     * swap is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        metadataTask = null; pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream: with stats the title gains the current song after
     * a blank line and the stream row lists status, listeners, peak, maximum and bitrate; without
     * stats only title and description remain.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String description;
        // The check compares by reference with ListenerStats.empty(), the same value passed in
        // when the URL is skipped.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + stats.getSongTitle() : audioItem.title);
            // A non-zero status is reported as online and zero as offline.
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
     * Context-menu group ids; onContextItemSelected reads the chosen action from the group and the
     * row position from the item id.
     */
    private static final int GROUP_RINGTONE = 1,
        GROUP_NOTIFICATION = 2,
        GROUP_ALARM = 3,
        GROUP_SHARE = 4,
        GROUP_DOWNLOAD_INFORMATION = 6,
        GROUP_PLAY_TRACK_WHEN_DOWNLOADED = 11,
        GROUP_DOWNLOAD_TRACK = 12,
        GROUP_CANCEL_DOWNLOAD = 13,
        GROUP_PLAY_TRACK = 14,
        GROUP_RESUME_TRACK = 15,
        GROUP_PAUSE_TRACK = 16,
        GROUP_STOP_TRACK = 17,
        GROUP_RESET_TRACK = 18,
        GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Records the request, then checks storage permission. If it is missing, a rationale dialog or
     * a direct request follows, with the sound type as request code, and
     * onRequestPermissionsResult continues. If it is held, the sound is set at once and the
     * pending request cleared.
     */
    private void setSoundWithPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) { boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); if (showRationale) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {
                    switch (i) {
                        case Dialog.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio168731.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingType = REQUEST_NONE;
                            pendingPosition = POSITION_NONE;
                            break;
                        }
                    }
                }
            };

            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = REQUEST_NONE;
                    pendingPosition = POSITION_NONE;
                    }
            };

            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, onClickListener, onCancelListener);
            return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case REQUEST_PERMISSION_RINGTONE:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = REQUEST_NONE;
        pendingPosition = POSITION_NONE;
    }

    /**
     * Mirrors audio service broadcasts into the controls; any broadcast arriving while the service
     * is not playing this playlist is ignored.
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
                // STATE holds a PlayerState name; valueOf throws on a null or unknown name.
                switch (AudioService.PlayerState.valueOf(currentState)) {
                    // Preparing already shows the pause button and a zeroed time, so the controls
                    // react before audio begins.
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
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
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
                // Rows are rebound after every state change so their play or pause icons follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the seek bar when there is one, and the
                // time label in either case.
                if (seekBar != null) {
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
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not already the placeholder.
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
                // A service error message replaces the track title.
                final String errorText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorText != null) { // UNEXPECTED
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback state in the background, returning whether any entry changed; onPostExecute then
     * rebinds the rows. All state is read through radio, which must refer to the activity before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer,Boolean> {
        Radio168731 radio;

        @Override
        protected final Boolean doInBackground(final Void[] params) {
            boolean wasUpdate = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // lowSpace holds CacheSettings.isCacheEnabled(); when it is false every haveFile
                // test below is false, so kept entries lose their flag and downloaded ones reset
                // to NONE.
                final boolean lowSpace = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled(); if (radio.audioService != null) {
                    // For another playlist the current track is AudioItem.empty(), so no row is
                    // treated as the one playing.
                    boolean isThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist()); AudioItem currentTrack = (isThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = radio.playlist.size();
                    for (int i=0; i<size && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i); if (audioItem != null) {
                            String androidUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (radio.audioCacheService.isAvailable(androidUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(androidUri);
                                // A kept entry whose file is missing has its keep flag cleared.
                                if (cacheItem.cached) { // "Keep" flag is reset if the file is no longer usable
                                    boolean haveFile = lowSpace && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!haveFile) {
                                        radio.audioCacheService.setItemFlag(androidUri, false); wasUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Downloaded item that is not marked as "keep file"
                                    boolean haveFile = lowSpace && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (haveFile) {
                                        radio.audioCacheService.setItemFlag(androidUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(androidUri, CacheItem.CacheState.NONE);
                                    }
                                    wasUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued with the cache service again.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) { // Queued items wait to be downloaded
                                    boolean isCast = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                    if (isCast) { radio.audioCacheService.queueDownload(audioItem.uri); }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isThisPlaylist && isCurrentTrack)) {
                                    radio.audioCacheService.setItemStatus(androidUri, CacheItem.CacheState.STOPPED); // So that the list item no longer shows a pause button
                                    wasUpdate = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the entry
                            // unchanged.
                            if (isThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState status;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) { status = CacheItem.CacheState.STREAMING; }
                                    else { status = CacheItem.CacheState.PLAYING; }
                                } else {
                                    if (!radio.audioService.isPaused()) { continue; }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(androidUri, status);
                                wasUpdate = true;
                            }
                        }
                    }
                } else { final int size = radio.playlist.size();
                    for (int i=0; i<size && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i); if (audioItem != null) {
                            String androidUri = audioItem.uri; if (radio.audioCacheService.isAvailable(androidUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(androidUri);
                                if (cacheItem.cached) { // "Keep" flag is reset if the file is no longer usable
                                    boolean haveFile = lowSpace && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (haveFile) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(androidUri, false);
                                } else { // "Keep" flag is not set
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean haveFile = lowSpace && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (haveFile) {
                                        radio.audioCacheService.setItemFlag(androidUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(androidUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasUpdate = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(wasUpdate); }

        @Override
        protected final void onCancelled() {
        }
            @Override
            protected final void onPostExecute(final Boolean wasUpdate) {
                if (!isCancelled() && wasUpdate && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

}
