/*
 * Plays tracks as a small state machine: playTrack moves to Preparing, onPrepared to Playing,
 * pause to Paused, and stop, errors and the end of a playlist to Stopped. Every change goes
 * through setState, which mirrors the state into the playlist, broadcasts it, keeps the
 * once-a-second position broadcast running only while Playing, and enters or leaves the foreground
 * with a fresh notification. A PLAY for a playlist the service does not hold records the wanted id
 * and index, fires the station's load PendingIntent, and finishes in onPlaylistLoaded, which the
 * static hooks post to the main thread. playTrack releases the old MediaPlayer before making a new
 * one, and the callbacks ignore any player that is no longer current.
 */
package com.renmelin.popularacudedicatii;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist at a time with MediaPlayer: live streams and remote files by their address, asset tracks
 * from the playlist's folder. Started with the START/PLAY/PAUSE/STOP/NEXT/PREVIOUS intents and bound by the
 * stations; reports through local broadcasts, and shows a notification that leads back to the station whose
 * playlist is playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; every error also ends in Stopped.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.renmelin.popularacudedicatii.audio.action.";
    /**
     * onStartCommand matches the incoming action against these; the getXxxAction methods hand them
     * out to callers.
     */
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.renmelin.popularacudedicatii.extra.";
    /**
     * A missing or negative track index means the playlist's current track, or its first when it
     * has none.
     */
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A PendingIntent that makes a station load its playlist, fired when PLAY names a playlist
     * other than the one held.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.renmelin.popularacudedicatii.broadcast.";
    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT added by
     * broadcast().
     */
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running service, for the static hooks that the PlaylistManagers call. */
    private static AudioService instance;
    /**
     * Runs the static hooks and the position ticks on the main thread, where the player and the
     * fields are changed.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** How the stations ask to be played (3: through this service's own player). */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private String nowPlayingText = "";
    private boolean autoResume;
    /**
     * The playlist id a PLAY is waiting for; null when nothing waits. stop clears it so a load
     * that finishes later starts nothing.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the loaded playlist's current track.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every second only while Playing; setState removes it before every change, so
     * at most one chain runs. For example Playing, then pause: the callback is removed and not
     * posted, and the next Playing posts it afresh.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set so that the static hooks can reach the running service; onDestroy clears it only
        // while it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Overwrites playerType only when the intent carries the extra, so a bind without it keeps
        // the earlier value.
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                move(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                move(false);
            }
        }
        // The service is not recreated after its process is killed; the null check above still
        // guards against a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Stops a pending position tick from running against the destroyed service.
        mainHandler.removeCallbacks(positionUpdater);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The playlist being played, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a station's playlist; with auto-resume on, its current track starts when nothing plays. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // A Paused track counts as nothing playing here, so a new playlist with a current track
        // replaces it and starts from the beginning.
        if (autoResume && newPlaylist != null && newPlaylist.getCurrentIndex() >= 0
                && (state == PlayerState.Stopped || state == PlayerState.Paused)) {
            playTrack(newPlaylist.getCurrentIndex());
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The track being played, paused or prepared, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, or the last error; "" when there is neither. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playing position in milliseconds, or -1 when there is none. */
    public int getPosition() {
        // The player is asked only while Playing or Paused; Preparing and Stopped report -1.
        if (player == null || (state != PlayerState.Playing && state != PlayerState.Paused)) return -1;
        return player.getCurrentPosition();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /** Releases the player and leaves the track at its start. */
    public void resetPlayback() {
        // Also drops a PLAY that was waiting for a playlist load.
        stop();
    }

    /**
     * A PlaylistManager loaded a fresh playlist. When a PLAY is waiting for that playlist (one that named a
     * playlist this service did not hold), the service takes it and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Loads of any other playlist are dropped, and clearing the pending id first means
                // a second load of the same playlist does not restart playback.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    int index = service.pendingTrackIndex;
                    // With no requested index and a loaded current index of -1, Math.max gives
                    // track 0.
                    if (index < 0) index = Math.max(loaded.getCurrentIndex(), 0);
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * A PlaylistManager expanded a playlist afresh, as there was no saved list to load: a PLAY that waits for
     * that playlist plays from the expanded one, as after a load.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only with both an id and a load intent, and a held playlist that differs or is absent;
        // without a load intent the held playlist is played even if the ids differ.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here: its PlaylistManager loads it, and onPlaylistLoaded plays the track.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent cannot deliver the playlist, so nothing is left waiting.
                pendingPlaylistId = null;
                reportError(getString(R.string.error_no_playlist));
            }
            return;
        }
        pendingPlaylistId = null;
        // Without a playlist the index stays as given and playTrack reports the missing playlist.
        if (playlist != null && index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming restarts the paused player where it stopped instead of preparing again.
        // Example: paused on index 2, PLAY without an index gives index 2, the items match, and
        // playback continues from the same position.
        if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (playlist == null) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }
        // The old player is released even here, and reportError then moves the state to Stopped.
        if (!playlist.isValidIndex(index)) {
            releasePlayer();
            reportError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Releasing first keeps a single MediaPlayer alive; the index is set before the item is
        // read so both agree.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // For folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; an empty
                // or null folder uses the uri alone.
                if (playlist.folder != null && !playlist.folder.isEmpty()) path = playlist.folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own hold on the descriptor from setDataSource on, so it can
                // be closed at once.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared starts playback. Failures from openFd, setDataSource or
            // prepareAsync all land in the catch below.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            currentItem = null;
            reportError(getString(R.string.error_unable_to_start_audio_service));
            return;
        }
        // The title is set before setState so the notification built there shows the new track.
        setNowPlayingText(currentItem.title);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
    }

    private void pause() {
        // PAUSE while Preparing is ignored, so onPrepared still starts the track.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        // Repeated STOPs send no further state broadcasts.
        if (state != PlayerState.Stopped) setState(PlayerState.Stopped);
    }

    private void move(boolean forward) {
        if (playlist == null || playlist.size() == 0) return;
        if (forward) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        // playTrack checks whatever index the playlist reports after moving and reports an error
        // for an invalid one.
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced by a newer playTrack may still call back; those calls are ignored.
        if (mp != player) return;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) return;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // A negative index after an automatic advance means the playlist has ended, so the service
        // stops.
        if (playlist.getCurrentIndex() >= 0) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        currentItem = null;
        reportError(getString(R.string.error_unable_to_start_audio_service));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void reportError(String message) {
        // Errors leave the foreground through Stopped, and the message becomes the now-playing
        // text that getNowPlayingText returns.
        if (state != PlayerState.Stopped) setState(PlayerState.Stopped);
        setNowPlayingText(message);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title is kept and broadcast as "".
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so whoever holds the playlist object sees it.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Removing before posting keeps exactly one position chain for any number of state
        // changes.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) mainHandler.post(positionUpdater);
        if (newState == PlayerState.Stopped) {
            // Leaving the foreground also removes the notification; every other state rebuilds it
            // so its icon and title follow the state.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The notification opens the station that owns the playlist; its id is that station's class name. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same values changes nothing, so this can
        // run on every rebuild.
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlayerState.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent();
            // The playlist id is used directly as the station's class name.
            open.setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses one PendingIntent
            // and replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
