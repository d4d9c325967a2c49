/*
 * Runs a radio playlist screen: it builds or loads a playlist, hands it to a bound AudioService
 * for playback, and mirrors the service's local broadcasts into the play and pause buttons, the
 * track title, the elapsed-time label and the list rows. Loading and expansion go through
 * Radio168741_PlaylistManager, which passes playlists back through a static last-playlist slot and
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters, so live updates arrive only between those
 * two calls. Context-menu and options actions start the audio and cache services with action
 * intents, set a track as a system sound after permission checks, and show a track-info dialog
 * filled by background metadata tasks. The fields playlist, audioService and cacheService are
 * shared by callbacks, receivers and tasks, and most paths test them for null before use.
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

public class Radio168741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and the Stopped handling compares it with the no-track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Cached lazily with findViewById; onStop sets it to null so the next start looks it up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * When this is null, updatePlaybackUi rewrites the title from the service; playTrack and
     * onStop clear it to force that rewrite.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * -1 means not chosen yet; onCreate fills it from StationLabels.getDefaultId, and it picks the
     * station label used in share text when no track title is available.
     */
    int fallbackTitleIndex = -1;
    /**
     * Scroll offset of the track-info dialog's scroll view. It is saved across rotation and
     * reapplied when dialog 2 is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays; an empty or null value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the wait spinner (dialog 3). It is parcelled into
     * the saved state, so after a rotation the spinner's prepare step starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the spinner's cancel listener
     * or in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last stream whose statistics request failed with an error other than ERROR_IO;
     * isNewBadHtml compares against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared once
     * autoplay has been considered with a bound service.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean refreshNeeded;
    /**
     * Set when showRefreshProgress runs before the menu exists; onCreateOptionsMenu sees it and
     * starts the spinner then.
     */
    private boolean progressStartPending;
    /**
     * True while dialog 2 is up; the OK and cancel handlers reset it, and it is saved so onCreate
     * can avoid a one-day playlist reload while the dialog is restored.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheBinding cacheLoader;
    private int backgroundColor;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is used as the runtime permission request code, so onRequestPermissionsResult can map
     * it back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row to set as a sound once permission arrives; -1 means none and is reset together
     * with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarTheme replaces it with the toolbar theme's text colour or
     * the swatch colour.
     */
    private int accentColor = -536870913;
    private int themedAccentColor = -536870913;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and in onStop after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is still pending; onStart sets it, and
     * onStop clears it only when a bind completed.
     */
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries and their
     * handlers; with all three false, only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Current blink phase of the time label; each BlinkTimer tick applies it and then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * dialog work from background callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh launch; -1
     * means none.
     */
    private int autoPlayTrackIndex = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Stores the service instance, refreshes the controls, and reconciles which playlist the
     * service holds before any autoplay is attempted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() may return null, so the steps
            // below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                // A service already paused on this playlist makes the time label blink at once, as
                // the Paused broadcast would.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with a non-empty playlist keeps it unless it is the same list, in
                    // which case the activity adopts the service's object so both share the
                    // current index and state. A service with no or an empty playlist is given
                    // this one.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter a2 = (PlaylistAdapter) recyclerView.getAdapter();
                            if (a2 != null) {
                                a2.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }

                    // Autoplay runs only when the service is stopped, or paused on a different
                    // playlist, so a track already playing or paused in this list is not
                    // restarted. Example: service paused on this same list, autoPlayTrackIndex 2
                    // gives sameList true, so nothing starts and the index is still cleared.
                    if (autoPlayTrackIndex >= 0) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the shared cache file and merges
     * this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio168741_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheLoader on disconnect leaves nothing that points at the lost service.
            cacheLoader = null;
        }
    };

    /**
     * Background pass that makes each playlist item's cache flag and status agree with the files
     * on disk and with the player; it returns a Boolean saying whether anything changed. The
     * activity field must be set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio168741 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // synchronise the cache flags with the files actually present

            Playlist pl = activity.playlist;
            // Without a playlist or a cache service there is nothing to reconcile; false means
            // onPostExecute skips the repaint.
            if (pl == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    // cache service is unavailable
                }
                return new Boolean(changed);
            }
            // When caching is disabled, pathExists below is always false, so every cached item
            // loses its flag. Example: cs.cached true and caching false sets the flag to false and
            // marks a change.
            boolean caching = CacheSettings.isCacheEnabled();
            boolean quickCaching = CacheSettings.isAutoDownloadEnabled();
            String id;
            CacheItem cs;
            AudioItem ai;

            if (activity.audioService != null) {
                boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, nowPlaying is the empty item, so no row
                // counts as the current one.
                AudioItem nowPlaying = (playlistMatches) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                boolean isNowPlaying;

                int n = activity.playlist.size();

                for (int i = 0; i < n; i++) {
                    // Cancellation is checked per item so onStop can stop a long pass between
                    // items.
                    if (isCancelled()) {
                        break;
                    }
                    ai = activity.playlist.getItem(i);
                    if (ai == null) {
                        continue;
                    }
                    id = ai.uri;
                    isNowPlaying = ai.isSameAs(nowPlaying);

                    if (activity.cacheService.isAvailable(id)) {
                        cs = activity.cacheService.getItem(id);
                        // A cached flag whose file is gone is cleared. A DOWNLOADED status without
                        // the flag is settled by the file: it gets the flag if the file exists,
                        // otherwise status NONE. Both outcomes count as a change.
                        if (cs.cached) {
                            boolean pathExists = caching && activity.cacheService != null && cs.fileName != null && cs.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cs.fileName)).exists();
                            if (!pathExists) {
                                activity.cacheService.setItemFlag(id, false);
                                changed = true;
                            }
                        } else if (cs.state == CacheItem.CacheState.DOWNLOADED) {
                            // check if there is a mismatch between cache item state and flag
                            boolean pathExists = caching && activity.cacheService != null && cs.fileName != null && cs.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cs.fileName)).exists();
                            if (pathExists) {
                                activity.cacheService.setItemFlag(id, true);
                            } else {
                                activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState status = cs.state;
                        // With auto download on, QUEUED items are handed to the download queue
                        // again, but only downloadable files, never live streams.
                        if (quickCaching && status == CacheItem.CacheState.QUEUED) {
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                activity.cacheService.queueDownload(ai.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING status left on an item that is not the
                            // current one, or any item while another list plays, is reset to
                            // STOPPED.
                            if (!playlistMatches || !isNowPlaying) {
                                activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // keep the status of the current item consistent with the player state
                    if (playlistMatches && isNowPlaying) {
                        // The current item's status follows the player: playing gives STREAMING or
                        // PLAYING depending on isStreaming, paused gives PAUSED; a stopped player
                        // leaves it unchanged. Every write here marks a change, so the list
                        // repaints while playing.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file-flag reconciliation runs; the
                // player-status steps are skipped.
                for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    ai = activity.playlist.getItem(i);
                    if (ai == null) {
                        continue;
                    }
                    id = ai.uri;

                    if (activity.cacheService.isAvailable(id)) {
                        cs = activity.cacheService.getItem(id);
                        if (cs.cached) {
                            boolean pathExists = caching && activity.cacheService != null && cs.fileName != null && cs.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cs.fileName)).exists();
                            if (!pathExists) {
                                activity.cacheService.setItemFlag(id, false);
                                changed = true;
                            }
                        } else {
                            // check if there is a mismatch between cache item state and flag
                            if (cs.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean pathExists = caching && activity.cacheService != null && cs.fileName != null && cs.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cs.fileName)).exists();
                                if (pathExists) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean res = (Boolean)result;
            // Result is unboxed here; a cancelled task never repaints, even when it changed flags.
            if (!isCancelled() && res) {
                // repaint the list if anything has changed
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Toggles the time label's visibility on each tick to show a paused state; it is started on
     * Paused and stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = (labelVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service position and posts itself again after
     * 1000 ms while the service is playing, so the loop ends by itself when playback stops. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // set time to zero
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    boolean streamablePlayer = audioService.isPlaying();
                    if (streamablePlayer) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // set time to zero
                        setTimeText("0:00");
                    }

                    boolean streamablePlayer = audioService.isPlaying();
                    if (streamablePlayer) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the two ringtone-service outcomes; onReceive compares the action
     * but changes no state.
     */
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
     * Applies playlist-manager results: adopts a loaded or expanded playlist, starts expansion
     * when nothing was loaded, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String s;

            if ("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one. Evaluating it after the reassignment would compare against
                // the incoming list instead.
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with repeat off and takes the shuffle mode from
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168741.this.getPlaylistMode();

                // The manager hands the result through this static slot rather than in the
                // broadcast; null leaves the current playlist untouched.
                Playlist incoming = Radio168741_PlaylistManager.getLastPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list before the list
                    // view is refreshed.
                    syncWithService(playlist);

                    updateList();
                    // The loaded list is written back through the manager, which reads it from the
                    // same static slot.
                    savePlaylist();

                    if (playlistPlaying) {
                        // the old playlist is playing, so hand the new one to the player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays,
                // which in turn ends with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // signals the termination of playlist expansion
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168741.this.getPlaylistMode();

                Playlist incoming = Radio168741_PlaylistManager.getLastPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // No save call here: the expand request asks the manager to save after
                    // expanding.
                    updateList();

                    if (playlistPlaying) {
                        // the old playlist is playing, so hand the new one to the player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the slot is empty so the spinner never stays on.
                hideRefreshProgress();
            } else if (!"com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.ERROR".equals(action)) {
                s = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only an expansion error stops the spinner; load and
                    // save errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into UI changes: state changes set the buttons, blink and
     * title, position changes move the seek bar and time label, and text and error broadcasts set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would overwrite this screen's controls, so they
            // are dropped unless the service holds this playlist.
            if (!isPlaylistPlaying()) {
                // ignore all broadcasts from audio service if the playing playlist
                // is NOT this one
                return;
            }

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                int playerId = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; valueOf throws on an unknown
                // name and on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateName);
                switch (state) {
                    // A new track is starting, so the title comes from the service, the pause
                    // button shows, blinking stops and progress resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            // onStop clears progressBar, so it is looked up again before being
                            // reset.
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            // The title is blanked on stop unless it already shows the no-track
                            // text, which is kept.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Refreshes title and time and restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows so per-item status icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent, which shows as the start of
                // the track.
                if (progressBar != null) {
                    int currentPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text while the service is
                // stopped is replaced by "" unless the title already reads no-track, matching the
                // Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState newState = audioService.getState();
                        if (newState == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int v) {

        if (playlist != null) {
            if (playlist.isValidIndex(v)) {
                AudioItem item = playlist.getItem(v);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; otherwise the header
                    // falls back to the generic menu title.
                    menu.add(6, v, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // The ringtone entry also needs a phone radio, as checked by hasTelephony.
                    if (hasTelephony()) {
                        menu.add(1, v, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, v, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, v, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, v, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 is no row, so it is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroup = item.getGroupId();
        AudioItem ai;
        Intent cacheIntent;
        switch (itemGroup) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Writing system sound settings needs the write-settings grant first; without
                    // it the system settings page is opened, and onActivityResult resumes with
                    // request code 50.
                    if (canWriteSettings()) {
                        performSetSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        performSetSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        performSetSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4: // share
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // buildNowPlayingText gives the title with artist, album, year and any
                            // shareable URI; an empty result falls back to the station label.
                            String title = buildNowPlayingText(ai);
                            String shareText = (title.length() == 0)
                                    ? getString(R.string.listening_to, StationLabels.getLabel(Radio168741.this, fallbackTitleIndex))
                                    : title;
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio168741.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio168741.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                return true;

            case 6: // track info
                if (playlist != null) {
                    ai = playlist.getItem(itemId);
                    if (ai != null) {
                        boolean isStream = ai.type.isLiveStream();

                        pendingTrackItem = ai;
                        // Showing the spinner runs onPrepareDialog case 3, which starts the fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
                return true;

            // Download, then play: a PendingIntent for the PLAY action carries the row index,
            // player type 3, playlist id, manager prefix, title and a nested PendingIntent that
            // loads the saved playlist file, so the player can start after the download.
            case 11: // download and play
                if (playlist != null) {
                    ai = playlist.getItem(itemId);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps each download's pending
                        // intent separate, since extras are not part of PendingIntent matching.
                        // Reusing one code for two tracks would hand the second download the first
                        // track's extras.
                        int requestCode = IdGenerator.next();

                        Playlist dlPlaylist = playlist;
                        String newTitle = ai.title;

                        Intent autoplayIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

                        if (dlPlaylist != null) {
                            autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", dlPlaylist.id);
                        }

                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168741_PlaylistManager.getActionPrefix());

                        if (newTitle != null && !newTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", newTitle);
                        }

                        // prepare playlist load intent, so the player doesn't have to load it from file
                        Intent loadIntent = Radio168741_PlaylistManager.createLoadIntent(this, "Radio168741_playlist.json");
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent perhapsAutoPlay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (perhapsAutoPlay == null) {
                            Toast.makeText(Radio168741.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD action intent that starts the service.
                        if (cacheService != null) {
                            cacheService.download(ai.uri, false, true, perhapsAutoPlay);
                        } else {
                            cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", perhapsAutoPlay);
                            startService(cacheIntent);
                        }

                        String eventName = getEventName();
                        String label = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12: // download
                if (playlist != null) {
                    ai = playlist.getItem(itemId);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Download only: queued on a bound service, otherwise sent as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.queueDownload(ai.uri);
                            return true;
                        }
                        cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", ai.uri);
                        cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    ai = playlist.getItem(itemId);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15: // play
                playTrack(itemId);
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                if (audioService != null) {
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track; otherwise the tap does nothing.
                    boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;

            case 17: // stop
                if (audioService != null) {
                    boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;

            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean invalidateList = false;
                    // For the current track the player's position is reset as well as the stored
                    // progress; for other rows only the stored progress is zeroed, which needs a
                    // bound cache service.
                    boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        invalidateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        invalidateList = true;
                    }
                    if (invalidateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // delete cached file
                if (playlist != null) {
                    ai = playlist.getItem(itemId);
                    if (ai != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound cache service, or as a DELETE intent when
                            // it is not bound.
                            cacheService.deleteFile(ai.uri);
                        } else {
                            cacheIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds share text for an item. Title "T" with artist "X" and album "Y" gives "T (X, Y)"; a
     * shareable URI is appended after a space. With no title the URI alone is used, and a null
     * item gives "". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";
        String title = "";
        if (ai != null) {
            title = ai.title;
            if (title != null && title.length() > 0) {
                // add artist, album and year, if set
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean a = (artist != null && artist.length() > 0);
                boolean b = (album != null && album.length() > 0);
                boolean c = (year != null && year.length() > 0);

                if (a || b || c) {
                    // format is: Title (Artist, Album, Year)
                    String trackInfoTitle = title + " (";
                    if (a) {
                        trackInfoTitle += artist;
                        if (b) {
                            trackInfoTitle += ", " + album;
                        }
                        if (c) {
                            trackInfoTitle += ", " + year;
                        }
                    } else {
                        if (b) {
                            trackInfoTitle += album;
                            if (c) {
                                trackInfoTitle += ", " + year;
                            }
                        } else {
                            if (c) {
                                trackInfoTitle += year;
                            }
                        }
                    }
                    trackInfoTitle += ")";
                    title = trackInfoTitle;
                }

                if (ai.hasShareableUri()) {
                    // title is non-empty in this branch, so the URI is always preceded by a space.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + ai.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // local broadcast manager to receive all notifications from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168741_activity_title);

        // The controls live in a ViewStub; NO_ID keeps the inflated layout's own id, and the
        // buttons can be found only after inflation.
        ViewStub createdViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (createdViewStub != null) {
            createdViewStub.setLayoutResource(R.layout.radio_controls);
            createdViewStub.setInflatedId(View.NO_ID);
            View inflated = createdViewStub.inflate();
            if (inflated == null) {
                createdViewStub.setVisibility(View.GONE);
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

        // The list is set up before any playlist is built, because updateList needs recyclerView
        // and layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleIndex == -1) {
            fallbackTitleIndex = StationLabels.getDefaultId(this);
        }

        boolean trackInfoPending;
        // A restored pendingTrackItem counts as pending track info, which changes the playlist age
        // chosen below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startingIntent = getIntent();
        boolean fromNotification = false;

        if (startingIntent != null) {
            // Autoplay extras are read only on a fresh launch, so a rotation does not restart
            // playback.
            autoPlayTrackIndex = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // result arrives by broadcast. Otherwise the playlist is built here from the resource
        // arrays.
        if (!Radio168741_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if we need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168741_track_types, R.array.Radio168741_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean forceReload = !showingTrackInfo && !trackInfoPending;
                // Without track info on screen the saved file may be up to 86400000 ms (24 hours)
                // old; with track info showing or pending, 0 is passed instead.
                long maxAgeMillis = (forceReload) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expanderJob = new Playlist.PlaylistExpander(this);
                expanderJob.path = "Radio168741/radio_playlist_594675_389039_168741";
                expanderJob = expanderJob.fromResources(this, R.array.Radio168741_track_files, R.array.Radio168741_track_titles, R.array.Radio168741_track_descriptions, R.array.Radio168741_track_types);
                expanderJob.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderJob.shuffleMode = getPlaylistMode();
                expanderJob.repeatMode = Playlist.RepeatMode.OFF;
                expanderJob.ownerClassName = getClass().getName();
                // Built synchronously, so updateList can show it and consider autoplay at once.
                playlist = expanderJob.build();
                updateList();
            }
        } else {
            // playlist manager service is running
            if (savedInstanceState == null) {
                // check if we need to expand the playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168741_track_types, R.array.Radio168741_track_files);
                refreshNeeded = playlistExpandable;
            }
            // turn the refresh menu item into a progress wheel
            if (Radio168741_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set music volume buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply the accent color defined in the toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * c of -1 reads the toolbar theme's text colour; any other value is used as given. If the
     * theme attribute is missing and c is -1, the previous accentColor stays. The play, pause and
     * stop icons and both labels are tinted with accentColor.
     */
    private void applyToolbarTheme(int c) {
        if (c == -1) {
            int r1 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (r1 != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, r1));
                accentColor = c;
            }
        } else {
            accentColor = c;
        }
        themedAccentColor = accentColor;

        int r = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (r != 0) {
            // themedAccentColor is the tint derived from accentColor under the toolbar theme; it
            // starts equal to accentColor.
            themedAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, r), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyToolbarTheme(accentColor);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the pending type and row first, since the permission result arrives later in another
     * callback. Without storage permission it shows a rationale or asks directly, using type as
     * the request code; with permission it sets the sound at once.
     */
    private void performSetSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type, not the parameter, so the request code
                                // matches the sound type awaited.
                                ActivityCompat.requestPermissions(Radio168741.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: request directly with type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        switch (type) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The pending pair is cleared only after a direct success; the permission paths above keep
        // it for onRequestPermissionsResult.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission granted
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    performSetSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackTitleView != null) {
                            String newTitle = "";
                            // An empty title shows track_has_no_title rather than a blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                newTitle = trackInfoTitle;
                            } else {
                                newTitle = getString(R.string.track_has_no_title);
                            }
                            trackTitleView.setText(newTitle);
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a divider line and a text; all three are
                        // shown together or hidden with GONE when the value is empty.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (a != null) {
                                    // Posted so the scroll runs after the dialog is laid out;
                                    // scrolling before layout would have no content to move.
                                    a.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            a.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;

            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // Live streams ask for listener statistics unless their URI failed last time,
                    // in which case the dialog opens at once with empty stats.
                    if (trackItem.type.isLiveStream()) {
                        // streams: query the stream metadata, unless the uri failed last time
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener trackInfoTaskListener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ListenerStats info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A stream whose server gives no statistics is not queried
                                    // again; onResult follows with empty stats.
                                    if (code != StreamInfoTask.ERROR_IO) {
                                        // ERROR_IO failures are not remembered, so a stream that
                                        // only had a network problem is queried again next time.
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask track7InfoTask = new StreamInfoTask(trackInfoTaskListener);
                            metadataTask = track7InfoTask;
                            track7InfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    } else {
                        // read the file's tags
                        pendingTrackItem = trackItem;
                        TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The tags are not shown: the dialog gives the item's title and
                                // description, as showTrackInfo does with empty stats.
                                final ListenerStats info = ListenerStats.empty();
                                showTrackInfo(trackItem, info);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoTaskListener);
                            metadataTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path is the playlist folder plus the URI when a folder
                                // is set. Example: folder "music", uri "a.mp3" gives
                                // "music/a.mp3"; a null or empty folder uses the URI alone.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // can't open file, so abort
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // read remote metadata
                            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoTaskListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state on the calling thread, then on the main thread replaces the spinner
     * with the filled dialog 2, starting at the top.
     */
    private void showTrackInfo(final AudioItem trackItem, final ListenerStats info) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(trackItem, info);
                    trackInfoScrollY = 0; // start from the top of the page
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Stats different by reference from ListenerStats.empty() add the song title under the item
     * title, separated by two line separators (title "T", song "S" gives T, blank line, S), plus
     * status, listener counts, peak, maximum and bitrate lines. Artist, album and year are always
     * set to "", so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem trackItem, ListenerStats info) {
        String newTrackInfoShoutcast;
        if (info != null && info != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? trackItem.title + separator + separator + info.getSongTitle()
                    : trackItem.title;

            newTrackInfoShoutcast = ""
                    + getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // no metadata available, so only the title is shown
            trackInfoTitle = trackItem.title;
            newTrackInfoShoutcast = "";
        }
        trackInfoShoutcast = newTrackInfoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    // returns true if the given uri is set and differs from the last bad one
    private boolean isNewBadHtml(String b) {
        // Example: lastBadHtml "u1" with b "u1" gives false, so the stream is not queried; a null
        // b also gives false.
        return b != null && !b.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons; the callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String reason, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder permissionDialog
                = new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        permissionDialog.create().show();
    }

    /**
     * Stores the pending pair, then explains why the system write-settings page for this package
     * is needed; OK opens it with request code 50, and cancel or dismiss clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        Radio168741.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
                ProgressDialog waitSpinner = new ProgressDialog(this);
                waitSpinner.setMessage(getString(R.string.getting_track_info));
                waitSpinner.setIndeterminate(true);
                waitSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts a running fetch and removes the dialog;
                        // with no fetch running the dialog is just dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitSpinner;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll and player state are saved before expansion replaces the list, so
                // updateList can restore the scroll position afterwards.
                savePlaybackState();
                expandPlaylist();

                handled = true;
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text (unless it is the no-track
                // string) plus the current item's shareable URI; otherwise the playlist's selected
                // track; otherwise the station label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ci = audioService.getCurrentItem();
                    if (ci != null && ci.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ci.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the title of the currently selected track
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationLabels.getLabel(Radio168741.this, fallbackTitleIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // The stop item needs a service instance and does nothing without one.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and player state whenever the screen leaves the foreground.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168741_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long playlistExpiryMillis = 86400000L;
                loadPlaylist(playlistExpiryMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View descriptionView = trackInfoView.findViewById(R.id.scrollview);
                if (descriptionView != null) {
                    int newScrollY = descriptionView.getScrollY();
                    trackInfoScrollY = newScrollY;
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed from the saved preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter lifilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            lifilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            lifilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, lifilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter tmfilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            tmfilter.addAction("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            tmfilter.addAction("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            tmfilter.addAction("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            tmfilter.addAction("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.broadcast.ERROR");
            tmfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, tmfilter);
            }
        }

        // Returns early while no service instance is known or it holds another playlist;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Syncs title, time and buttons with the service, but only when it holds this playlist. The
     * title is rewritten only when the title view is not cached, and while playing the one-second
     * progress loop is started.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (!audioService.hasTrack()) {
            setTimeText("0:00");
        } else {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                // set time to zero
                setTimeText("0:00");
            }

            // keep updating the time while playing
            boolean streamablePlayer = audioService.isPlaying();
            if (streamablePlayer && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
        updatePlayButtons(audioService.isPlaying());
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio168741_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any cache reconciliation, since its result would repaint a hidden list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // force reload of the views
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(i);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a2 = recyclerView.getAdapter();
                        if (a2 != null) {
                            a2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter a2 = recyclerView.getAdapter();
                        if (a2 != null) {
                            a2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                performToggleShuffle();
            } else if (id == R.id.indicator_repeat) {
                performSetRepeatMode();
            }
        }
    }

    /**
     * SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL, and the matching status toast
     * is shown.
     */
    private void performToggleShuffle() {
        Playlist.ShuffleMode m0 = getPlaylistMode();

        Playlist.ShuffleMode newMode;
        String shuffleStatus;

        if (m0 == Playlist.ShuffleMode.SEQUENTIAL) {
            newMode = Playlist.ShuffleMode.SHUFFLE;
            shuffleStatus = getString(R.string.audio_shuffle_is_on);
        } else {
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
            shuffleStatus = getString(R.string.audio_shuffle_is_off);
        }
        setPlaylistMode(newMode, shuffleStatus);
    }

    private void performSetRepeatMode() {

        // A missing playlist or repeat mode counts as OFF, and the cycle is OFF, then ONE_TRACK,
        // then ALL_TRACKS, then OFF again.
        Playlist.RepeatMode m = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        String s = "";

        switch (m) {
            case OFF:
                m = Playlist.RepeatMode.ONE_TRACK;
                s = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                m = Playlist.RepeatMode.ALL_TRACKS;
                s = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                m = Playlist.RepeatMode.OFF;
                s = getString(R.string.repeat_is_off);
                break;
        }
        setRepeatMode(m, s);
    }

    /**
     * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE with
     * commit, which writes synchronously. Menu callers pass null, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Updates both the local and the service's playlist object, which may be the same object, and
     * stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever the player state; broadcasts and
     * transport controls depend on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // hands the given playlist to the player, keeping the track that is playing selected
    private void syncWithService(Playlist newPlaylist) {
        // When the service's playlist is not the current one but is the same list as the new one,
        // its current track is carried over: its index is kept if it still points to the playing
        // item, otherwise the item is looked up in the new list by identity and then by URI.
        // Example: playing item at 4 in the old list and 2 in the new one selects 2. A service
        // list that is neither returns without handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no match, leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The pause button shows only when the player runs and holds this playlist; every other case
     * shows play. Buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayButtons(boolean playerRunning) {

        if (playerRunning && isPlaylistPlaying()) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists from API 23; earlier versions are treated as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE rules
        // the ringtone out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a valid row and a non-live item; ringtones also need
     * telephony. The item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, which does the work.
     */
    private void setItemAsSound(int v, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(v)) {
                    ai = playlist.getItem(v);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // streams cannot be set as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", ai);
                        setRingtone.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for types other than ringtone, notification or alarm; the
            // callers here pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the row first so the list shows it even without a service. With a service it hands
     * over the playlist, starts PLAY at that index and clears the cached title view so the title
     * is rewritten; if not bound yet it binds with the same intent and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int v) {
        if (playlist != null) {
            playlist.setCurrentIndex(v);
        }

        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; an index it cannot resolve means nothing is started.
        AudioItem selectedItem = (itemAdapter != null) ? itemAdapter.getItem(v) : null;

        if (selectedItem != null && audioService != null) {
            // hand this playlist to the player
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", v);
            startService(i);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 for an empty list stored as 0, plus the
            // player state and current index in this activity's private preferences; updateList
            // scrolls back to that row.
            int currentFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirstVisibleItem == -1) {
                currentFirstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preference file shared by any screen that uses the same name, holding the
        // REPEAT_MODE and PLAYLIST_MODE values.
        return getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, restores the saved scroll
     * row, and with a bound service runs the same autoplay rules as onServiceConnected.
     */
    private void updateList() {
        // update the list in the adapter
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // restore list index after updating the list
            int currentFirstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentFirstVisibleItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Without a service nothing autoplays here and the flags stay set, so
                // onServiceConnected handles them later.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayOnStart) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so autoPlayOnStart needs no clearing.
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins, then the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode ret = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (ret == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            ret = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    private void setTimeText(String s) {
        // The label is looked up lazily, since onStop clears cached views and this may run before
        // the controls are found.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so the text still reaches the
        // saved state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is stored in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, so a later menu creation does not start a spinner that
        // is no longer wanted.
        progressStartPending = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxPlaylistAgeMs;
     * the receiver handles the loaded and not-loaded broadcasts that follow.
     */
    private void loadPlaylist(long maxPlaylistAgeMs) {
        Intent loadManifest = new Intent("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.action.LOAD", null, Radio168741.this, Radio168741_PlaylistManager.class);
        loadManifest.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168741_playlist.json");
        loadManifest.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMs);
        startService(loadManifest);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.action.SAVE", null, Radio168741.this, Radio168741_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168741_playlist.json");
        // hand the current playlist to the manager
        Radio168741_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager's slot with a built playlist shell for this screen's path, modes and
     * owner, and sends the resource array ids so the manager fills the tracks.
     * SAVE_AFTER_EXPANDING stores the result, and the spinner runs until PLAYLIST_EXPANDED or an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.Radio168741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168741_PlaylistManager.class);
        Playlist.PlaylistExpander expanderJob = new Playlist.PlaylistExpander(this);
        expanderJob.path = "Radio168741/radio_playlist_594675_389039_168741";
        expanderJob.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderJob.shuffleMode = getPlaylistMode();
        expanderJob.repeatMode = Playlist.RepeatMode.OFF;
        expanderJob.ownerClassName = getClass().getName();
        Radio168741_PlaylistManager.setLastPlaylist(expanderJob.build());
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168741_track_files);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168741_track_titles);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168741_track_descriptions);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168741_track_types);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168741_playlist.json");
        // playlist should be saved after it is expanded
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    private static String getEventName() {
        // Always returns "radio_event".
        String ret = "Radio";
        return ret.toLowerCase() + "_event";
    }
}
