/*
 * Drives a radio playlist screen. It builds a playlist of stations from resources or loads a saved
 * one, shows it in a RecyclerView, and sends play, pause, stop, previous and next commands to a
 * bound AudioService through intents. Three registered local broadcast receivers report back:
 * service state and position updates drive the title, timer, seek bar and buttons, and playlist
 * manager results deliver a loaded or expanded playlist to the service and the adapter. A
 * long-press menu offers track info, sharing and setting a track as a system sound once
 * permissions are granted. onStart binds the service and registers the receivers, onStop undoes
 * both, and list position and playlist state are saved on pause and stop.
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
 * The activity is the click, row-click and context-menu listener for its own controls and rows.
 * Many fields below are shared by the receivers, the service connections and the UI helpers. They
 * appear and vanish with the lifecycle, so most methods check them for null before use.
 */
public class Radio168764 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks that no station has been looked up yet. onCreate fills it from
     * StationLabels.getDefaultId, and both share paths use it to name the station when no track
     * text is available.
     */
    int defaultStationRes = -1;

    //
    //
    // Broadcast receiver for AudioService events.
    //
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five actions registered for this receiver in onStart. Every action is
         * dropped unless the service's playlist is the one this screen shows, so a service playing
         * another playlist never overwrites this screen's title, timer or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react when the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);

                // The playing state has changed so update the UI.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                // The extra must be the exact name of a PlayerState constant: Enum.valueOf throws
                // IllegalArgumentException for any other text, and NullPointerException when the
                // extra is missing.
                switch (state) {

                    // Preparing shows the service's now-playing text and the pause button at once,
                    // stops any pause blink with the timer left visible, and resets progress to
                    // zero so the previous track's position does not linger while the new one
                    // buffers.
                    case Preparing: {

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                    }
                    break;

                    case Stopped: {

                        // Update the seek bar.
                        if (seekBar == null) {

                            // onStop sets seekBar to null, so after a restart it can be null here.
                            // It is looked up again before being reset to zero.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status unless it already shows "no track".
                        if (statusText != null) {

                            // A title that already reads the no_track text is kept. Any other
                            // text, such as the last track's name, is replaced by an empty string.
                            if (!statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    case Playing: {

                        // refreshPlaybackUi writes the current time and schedules progressUpdater,
                        // which then ticks every second for as long as the service reports
                        // playing.
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {

                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {

                        // Paused keeps the last position on screen and starts blinkTimer, whose
                        // runnable toggles the time view until another state stops it and makes
                        // the view visible again.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {

                            blinkTimer.start();
                        }
                    }
                    break;
                }

                // Every state change redraws all rows so the adapter can mark the playing, paused
                // or stopped row. This runs after the switch, so it applies to all four states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {

                // The same position feeds the seek bar, when one is cached, and the time text
                // formatted by TimeFormatter, so the two stay in step. Without a seek bar only the
                // text changes.
                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
                else {

                    int seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Set and display the text.
                // If the playback state is stopped then clear it.
                String playingText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. Non-empty text is blanked when
                // the service is stopped and the status is not already no_track, so a late update
                // after stopping does not bring back an old title. Example: service Stopped,
                // status "" and text "Song" give an empty title.
                if (playingText == null || playingText.length() == 0) {

                    playingText = getString(R.string.no_track);
                }
                else {

                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        playingText = "";
                    }
                }

                setTrackTitle(playingText);
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {

                // Track has changed.
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {

                // The service's error message replaces the title line. A missing message leaves
                // the current title as it is.
                String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    //
    //
    // Broadcast receiver for AudioCacheService events.
    //
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //
    //
    // Broadcast receiver for PlaylistManager events.
    //
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
         * expandPlaylist and savePlaylistFile. The playlist itself is read through the static
         * Radio168764_PlaylistManager.getLoadedPlaylist slot rather than from the intent, so the
         * broadcast only says which step finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistIsPlaying is computed before the field is replaced, so isSameAs compares
                // the service's playlist with the old object. It is also true when the service has
                // no playlist. It can only become true when audioService is non-null, which keeps
                // the later audioService calls in this branch from failing.
                boolean playlistIsPlaying = false;
                if (audioService != null) {

                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistIsPlaying = (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist));
                }

                // Get the repeat and shuffle mode.
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                // A reloaded list always gets repeat OFF. Its shuffle mode comes from
                // getShuffleMode, which prefers the value saved in the audio preferences.
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist paPlaylist = Radio168764_PlaylistManager.getLoadedPlaylist();
                if (paPlaylist != null) {

                    // The field is replaced before syncServicePlaylist runs, so inside that method
                    // the playlist field and its argument are the same object.
                    playlist = paPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    // Update the recycler view.
                    refreshPlaylistAdapter();

                    // Save the playlist.
                    savePlaylistFile();

                    if (playlistIsPlaying) {

                        // The audio service was playing this playlist before it was reloaded
                        // so set the newly loaded playlist in audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the UI.
                    refreshPlaybackUi();

                    // The UI refresh above only handles the playing case. A service paused on this
                    // playlist therefore needs the blink restarted here.
                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getState() == AudioService.PlayerState.Paused) {

                            if (blinkTimer != null) {

                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A NOT_LOADED answer to a load request makes the list be rebuilt from the
                // resource arrays. expandPlaylist sends that request, and its result returns later
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Get the playlist from the playlist manager.
                boolean playlistIsPlaying = false;
                // Same steps as PLAYLIST_LOADED, with two differences. Nothing is saved here,
                // because expandPlaylist already asks the manager to save after expanding. The
                // refresh animation is stopped even when no playlist came back.
                if (audioService != null) {

                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistIsPlaying = (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist));
                }

                // Get the repeat and shuffle mode.
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist paPlaylist = Radio168764_PlaylistManager.getLoadedPlaylist();
                if (paPlaylist != null) {

                    playlist = paPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);

                    // Update the recycler view.
                    refreshPlaylistAdapter();

                    if (playlistIsPlaying) {

                        // The audio service was playing this playlist before it was reloaded
                        // so set the newly loaded playlist in audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.ERROR".equals(action))
            {

                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: it ends the spinner that expandPlaylist started. Load and save
                // errors stay silent.
                String statusString = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING: {

                            stopRefreshAnimation();
                        }
                        break;

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                        }
                        break;
                    }
                }
            }
        }
    }


    //
    //
    // Broadcast receiver for SetRingtoneService events.
    //
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * The order of steps matters. The local broadcast manager must exist before onStart registers
     * receivers. The controls must be inflated before the buttons are looked up. The recycler view
     * and its layout manager must be set before a playlist reaches refreshPlaylistAdapter at the
     * end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Initialize the events for AndromoActivity.
        super.onCreate(savedInstanceState);

        // Create the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Radio168764_activity_title);

        // Set up the player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from the ViewStub. With NO_ID, the inflated view keeps
        // whatever id its own layout gives it instead of taking one from the stub. A null result
        // hides the stub.
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {

                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the buttons.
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

        // Set up the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in many handlers, so the audio_main
        // layout must contain R.id.recycler. setHasFixedSize tells RecyclerView that changes to
        // its content do not change the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default station.
        if (defaultStationRes == -1) {

            defaultStationRes = StationLabels.getDefaultId(this);
        }

        // Get values from the bundle.
        boolean getTrackInfoOrPendingLoader = false;
        // Restoring from the bundle: showingTrackInfo or a pending info item both mean the info
        // dialog flow was in progress. The cached info strings let onPrepareDialog refill dialog 2
        // without fetching again. statusText is pushed back through setTrackTitle so the title
        // line survives rotation.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfoOrPendingLoader = showingTrackInfo;
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {

                getTrackInfoOrPendingLoader = true;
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

                // Set the current track status.
                setTrackTitle(statusText);
            }

            // Get whether the refresh action should show or not.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These flags let onCreateOptionsMenu restart a spinner that was running before
            // recreation and decide whether the refresh item is kept.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent i = getIntent();
        if (i != null) {

            // The auto-play index from the launching intent is honoured only on a fresh start.
            // After a recreation it is -1, so the same track is not restarted. Auto-play of the
            // first track is also skipped when the screen is opened with the fromNotification
            // extra.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = i.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;

        // Restore the saved playlist or create it from resources.
        if (Radio168764_PlaylistManager.isLoadingOrExpanding(Radio168764.this)) {

            // When the manager is still busy loading or expanding, no new request is sent; its
            // broadcast reaches the receiver registered in onStart. The expandable flags are
            // computed only on a fresh start, because otherwise they were restored from the
            // bundle.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168764_track_types, R.array.Radio168764_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio168764_PlaylistManager.isExpanding(Radio168764.this)) {

                // Playlist is expanding so start the progress indicator.
                startRefreshAnimation();
            }
        }
        else {

            // Expandable playlists go through the manager and a saved JSON file. All others are
            // built at once from the four resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168764_track_types, R.array.Radio168764_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Load the saved playlist.
                long maxAgeMillis = 86400000L;
                // The default age limit of 86400000 ms is 24 hours. It drops to 0 when the
                // track-info dialog or its loader was active before recreation.
                if (showingTrackInfo || getTrackInfoOrPendingLoader) {

                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {

                // Create the playlist from the track list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio168764.this);
                // Uses the same path and modes as expandPlaylist, so both routes build comparable
                // playlists. ownerClassName records this activity's class name in the playlist.
                expander.path = "Radio168764/radio_playlist_594675_389039_168764";
                Playlist.PlaylistExpander tracks = expander.fromResources(Radio168764.this,
                        R.array.Radio168764_track_files,
                        R.array.Radio168764_track_titles,
                        R.array.Radio168764_track_descriptions,
                        R.array.Radio168764_track_types);

                // Set expand and shuffle modes.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // Set the volume control so the correct stream can be controlled.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad view.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 when no default display is returned.
        if (disp != null) {

            displayRotation = disp.getRotation();
        }

        // Apply the theme colors to the player controls.
        applyThemeColors(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is either pinned to the toolbar with its icon or removed. The refresh
        // item is kept only when needRefreshAction is set. Its reference is stored so
        // startRefreshAnimation can expand its action view, and a spinner requested before the
        // menu existed is started now.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Set the share button visibility.
        if (shareVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // Save the refresh action.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {

                startRefreshAnimation();
            }
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection.
        boolean handled = true;
        // Items handled fully here return true. The shuffle items, and the repeat items when there
        // is no playlist, set handled to false so AndromoActivity's onOptionsItemSelected also
        // receives them.
        switch (item.getItemId()) {

            case R.id.share: {

                // Share text is chosen in this order. If the service has a track: its now-playing
                // text plus its current shareable URI. Otherwise: the description of this
                // playlist's current item. Last: the default station label. Example: text "Song"
                // and URI u give the listening_to text for "Song", a space, then u.
                String shareText = "";

                // If playing then get the track title.
                if (audioService != null && audioService.hasTrack()) {

                    String shareTrackTitle = audioService.getNowPlayingText();
                    if (shareTrackTitle != null &&
                            shareTrackTitle.length() > 0 &&
                            !shareTrackTitle.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, shareTrackTitle);
                    }

                    // Append the address of the current item if it has one to share.
                    AudioItem streamInfo = audioService.getCurrentItem();
                    if (streamInfo != null && streamInfo.hasShareableUri()) {

                        if (shareText.length() > 0) {

                            shareText += " ";
                        }

                        shareText += streamInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Get the track description for sharing.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = describeTrack(playlistItem);
                }

                // Falls back to naming the default station resolved in onCreate when neither
                // source produced any text.
                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, StationLabels.getLabel(Radio168764.this, defaultStationRes));
                }

                // Share it.
                Intent sendIntent = new Intent();
                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {

                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {

                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {

                    handled = false;
                }
            }
            break;

            case R.id.stop: {

                if (audioService != null) {

                    // The stop action string comes from the service, and the intent targets the
                    // service's own class, so the command is delivered through startService.
                    Intent i = new Intent(audioService.getStopAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(i);
                }
            }
            break;

            case R.id.refresh: {

                // Save the current playlist state.
                savePlaylistState();

                // Expand the playlist and reload it.
                expandPlaylist();

                // Both calls only compute strings that are not stored.
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track: {

                // Show a toast that there is no current track.
                Toast.makeText(Radio168764.this, com.renmelin.popularacudedicatii.R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            default: {

                handled = false;
            }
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
    protected Dialog onCreateDialog(int id) {

        // Show a dialog.
        Dialog result = null;
        // Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
        // info is fetched. Both the OK button and cancelling clear showingTrackInfo, so a later
        // save no longer records the dialog as open.
        switch(id) {

            case 2: {

                // Inflate the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(Radio168764.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {

                // Create the progress dialog.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.renmelin.popularacudedicatii.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling acts only while a loader is running. It cancels the task with
                // interruption allowed, clears the pending state and calls removeDialog rather
                // than dismissDialog, so the cached progress dialog is thrown away and the next
                // showDialog(3) builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        if (pendingLoader != null) {

                            // Cancel the job and remove the dialog.
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = pd;
            }
            break;

            default: {

                result = super.onCreateDialog(id);
            }
            break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        // Prepare a dialog.
        super.onPrepareDialog(id, dialog);
        switch(id) {

            case 2: {

                // Each section below follows one rule. A null or empty value hides its heading,
                // divider line and text. A non-empty value sets the text and shows all three.
                // Example: artist "" and album "X" show only the album section.
                if (showingTrackInfo && trackInfoView != null) {

                    // Set the title.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {

                        // The title section is never hidden. An empty title shows the
                        // track_has_no_title text instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Set the artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {

                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {

                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {

                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {

                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {

                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {

                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {

                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {

                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {

                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {

                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {

                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {

                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set shoutcast.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {

                        if (shoutcastHeading != null) {

                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {

                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {

                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else {

                        if (shoutcastHeading != null) {

                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {

                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {

                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {

                        if (descriptionHeading != null) {

                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {

                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {

                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else {

                        if (descriptionHeading != null) {

                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {

                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {

                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Set the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // The scroll is posted because the description text was just set
                                // and the ScrollView has not laid it out yet, and scrollTo limits
                                // the offset to the current content height. trackInfoScrollY is 0
                                // for freshly fetched info and the saved offset after recreation.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case 3: {

                // Run the loader.
                if (pendingAudioItem != null) {

                    final AudioItem audioItem = pendingAudioItem;
                    // Live streams ask StreamInfoTask for listener statistics at the stream URL. A
                    // URL whose previous lookup failed with an HTTP or format error is not asked
                    // again and gets info with empty stats.
                    if (audioItem.type.isLiveStream()) {

                        if (isNewTrack(audioItem.uri)) {

                            pendingAudioItem = audioItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(final ListenerStats listenerStats) {

                                    showTrackInfo(audioItem, listenerStats);
                                }

                                @Override
                                public void onError(String url, int code) {

                                    // A stream whose server gives no stats is not asked again;
                                    // onResult follows with empty stats.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_FORMAT) {

                                        // lastPageHtml then holds the failing URL, and isNewTrack
                                        // compares later lookups against it.
                                        lastPageHtml = url;
                                    }
                                    pendingLoader = null;
                                    pendingAudioItem = null;

                                    if (handler != null) {

                                        handler.post(new Runnable() {

                                            public void run() {

                                                dismissDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            // The task is kept in pendingLoader so cancelling the progress dialog,
                            // or onDestroy, can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingLoader = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else {

                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    }
                    else {

                        // Files and assets are read for tags through TrackInfoListener. Artist,
                        // album and year come from the tags; title and description come from the
                        // playlist item itself.
                        pendingAudioItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // Tags that could not be read (null) count as a failure; missing
                                // tags show as empty fields, and the title is the item's own.
                                final String author = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                                final String title = audioItem.title;
                                final String album = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                                final String year = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                                final String resultMessage = trackInfo != null ? null : getString(R.string.unable_to_get_track_info);
                                // Tags come without a stats page.
                                final String pageHtml = null;

                                pendingLoader = null;
                                pendingAudioItem = null;
                                if (pageHtml != null) {

                                    lastPageHtml = pageHtml;
                                }

                                // On success the info fields are filled before the posted runnable
                                // opens dialog 2 with the scroll reset. On failure only the
                                // progress dialog is dismissed.
                                final boolean succeeded = (resultMessage == null);
                                if (succeeded) {

                                    trackInfoTitle = title;
                                    trackInfoArtist = author;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                }

                                if (handler != null) {

                                    // Dialog calls go through handler, which was created on the
                                    // main thread with the activity, so they run there whichever
                                    // thread calls the listener.
                                    handler.post(new Runnable() {

                                        public void run() {

                                            dismissDialog(3);
                                            if (succeeded) {

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set. Folder
                        // "a" and URI "b.mp3" open "a/b.mp3"; with no folder the URI is opened as
                        // it is.
                        if (audioItem.isAsset()) {

                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingLoader = assetTask;
                            String trackFile = null;

                            try {

                                trackFile = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {

                                    trackFile = folder + "/" + trackFile;
                                }

                                // AssetManager.openFd throws when the asset is missing or stored
                                // compressed. The catch clears the pending state and closes the
                                // progress dialog.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            }
                            catch (IOException e) {

                                e.printStackTrace();
                                pendingLoader = null;
                                pendingAudioItem = null;
                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        public void run() {

                                            dismissDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {

                            // Non-asset, non-stream items are read from their URI by
                            // StreamMetadataTask.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            pendingLoader = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {

                    // Managed dialogs are restored after recreation, so the progress dialog can
                    // reappear with nothing to load. In that case it is closed.
                    if (handler != null) {

                        handler.post(new Runnable() {

                            public void run() {

                                dismissDialog(3);
                            }
                        });
                    }
                }
            }
            break;

            default: {
            }
            break;
        }
    }

    /**
     * Set while dialog 2 is open. The trackInfo strings hold what it shows and go into the bundle.
     * trackInfoScrollY is the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and its task. The two are set together and cleared
     * together when a result, an error or a cancel arrives.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingLoader;
    /**
     * Holds the URL of the last stream whose statistics lookup failed, not page content. It is
     * volatile so writes from the loader listener are visible to other threads.
     */
    volatile String lastPageHtml;
    /**
     * Fills the info fields for a live stream and opens dialog 2. The pending state is cleared at
     * once. The rest runs on the handler so the dialog calls happen on the main thread. The
     * progress dialog is removed, not only dismissed, so a stale instance is not reused.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {

        pendingLoader = null;
        pendingAudioItem = null;
        if (handler != null) {

            handler.post(new Runnable() {

                public void run() {

                    removeDialog(3);

                    // Set the title.
                    trackInfoTitle = audioItem.title;
                    String shoutcast = "";
                    if (listenerStats != null &&
                            listenerStats != ListenerStats.empty()) {

                        // Stats are ignored when they are the ListenerStats.empty() instance, so a
                        // lookup that was skipped shows no listener section.
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title from the stats goes under the item title after a
                        // blank line: "Station" + sep + sep + "Song".
                        if (listenerStats.getSongTitle().length() > 0) {

                            trackInfoTitle = audioItem.title + sep + sep + listenerStats.getSongTitle();
                        }

                        // The stats block has five lines joined by the system line separator:
                        // online or offline, with any status other than 0 counting as online;
                        // current and unique listeners; peak; maximum; bitrate.
                        shoutcast = getString(listenerStats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams have no tags, so artist, album and year are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the one recorded after a failed lookup. Null never
     * counts as new, so a live item without a URI goes straight to empty stats.
     */
    private boolean isNewTrack(String uri) {

        return uri != null && !uri.equals(lastPageHtml);
    }


    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a bound service and do nothing otherwise. Previous and next move this playlist's own cursor
     * when the service is on some other playlist.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {

                // Start the player.
                if (audioService != null)
                {

                    // Play always hands this playlist to the service before the command, so
                    // pressing play takes the service over from any other playlist. The index sent
                    // is the current track, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    i.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent i = new Intent(audioService.getPauseAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent i = new Intent(audioService.getStopAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {

                    Intent i = new Intent(audioService.getPreviousAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(i);
                }
                else {

                    // With the service not on this playlist, previous only moves the playlist's
                    // current index and redraws the rows. Nothing starts playing.
                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(Radio168764.this,
                                com.renmelin.popularacudedicatii.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent i = new Intent(audioService.getNextAction());
                    i.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(i);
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

                        Toast.makeText(Radio168764.this,
                                com.renmelin.popularacudedicatii.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports,
                // and confirms the change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Toggle the repeat mode.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {

                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's private preferences. refreshPlaylistAdapter reads listIndex back to scroll there.
     * A -1 from the layout manager, when no row is fully visible, is saved as 0. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1) {

                firstCompletelyVisibleItem = 0;
            }

            // Save the last visible position and the player state and track index
            // so we can restore it on next launch.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {

                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstCompletelyVisibleItem);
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
     * RecyclerView reports -1 for a position it cannot resolve, so only non-negative positions are
     * played.
     */
    @Override
    public void onItemClick(int position) {

        // Play the track.
        if (position >= 0) {

            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone radio. Notification,
     * alarm and share depend only on their flags, and of these only share is on by default.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Show context menu if possible.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.renmelin.popularacudedicatii.R.string.audio_context_menu_track_info);
            }
            else {

                menu.setHeaderTitle(com.renmelin.popularacudedicatii.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {

                menu.add(1, position, 0, com.renmelin.popularacudedicatii.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {

                menu.add(2, position, 0, com.renmelin.popularacudedicatii.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {

                menu.add(3, position, 0, com.renmelin.popularacudedicatii.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {

                menu.add(4, position, 0, com.renmelin.popularacudedicatii.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position, the group is the action.
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the item is passed to the superclass.
        if (position == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent serviceIntent = null;
        boolean handled = true;
        switch (groupId) {

            // Groups 1 to 3 set the ringtone, notification and alarm sounds; the second argument
            // passed on is the row position. When system settings cannot be written yet, the user
            // is first sent to the write-settings screen, and the storage permission step follows
            // in onActivityResult.
            case 1: {

                if (ringtoneAllowed) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(1, position);
                    }
                    else {

                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;

            case 2: {

                if (notificationAllowed) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(2, position);
                    }
                    else {

                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;

            case 3: {

                if (alarmAllowed) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(3, position);
                    }
                    else {

                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;

            case 4: {

                // Sharing a row uses describeTrack, the same formatting as the toolbar share, and
                // falls back to the default station label.
                String description = "";

                if (shareAllowed) {

                    if (playlist != null) {

                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {

                            // Get the description using the same algorithm.
                            description = describeTrack(shareItem);
                            if (description.length() == 0) {

                                description = getString(R.string.listening_to, StationLabels.getLabel(Radio168764.this, defaultStationRes));
                            }

                            serviceIntent = new Intent();
                            serviceIntent.setAction(Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {

                            // Toast that the selected playlist item could not be obtained.
                            Toast.makeText(Radio168764.this,
                                    com.renmelin.popularacudedicatii.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        // Toast that the playlist is not ready.
                        Toast.makeText(Radio168764.this, com.renmelin.popularacudedicatii.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (serviceIntent != null) {

                        startActivity(serviceIntent);
                    }
                }
            }
            break;

            // If the row is the service's current track in this playlist, playback is reset and
            // the track's saved progress set to 0. For any other row only the cached progress is
            // reset, which needs the cache service bound. Rows are redrawn only when one of these
            // happened.
            case 18: {

                // Stop the track if it is current and reset its cached position.
                if (audioService != null && playlist != null) {

                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Stop here, and pause in group 16, act only when the row is the service's current
            // track in this playlist. Auto-resume is turned off first.
            case 17: {

                // Stop the current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    serviceIntent = new Intent(audioService.getStopAction());
                    serviceIntent.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case 16: {

                // Pause the current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    serviceIntent = new Intent(audioService.getPauseAction());
                    serviceIntent.setClass(Radio168764.this, Radio168764.this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            // Groups 14 and 15 both play the row, the same as tapping it.
            case 14:
            case 15: {

                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Only downloadable, non-stream items are queued. With the cache service bound the
            // call is direct; otherwise a DOWNLOAD intent starts AudioCacheService with auto-play
            // off.
            case 12: {

                // Add it to the download queue.
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else {

                            serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            case 11: {

                // Download it and play it when done.
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Builds a PLAY command for AudioService carrying the row index, player
                        // type, playlist id, manager prefix and title. A pending intent for
                        // loading the saved playlist JSON is attached to it as an extra. Each
                        // pending intent gets a fresh IdGenerator request code, so it is not
                        // merged with another pending intent for the same component.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent trackIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, Radio168764.this, AudioService.class);
                        trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", position);
                        trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {

                            trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168764_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {

                            trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio168764_PlaylistManager.createLoadIntent(Radio168764.this, "Radio168764_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                Radio168764.this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        trackIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                Radio168764.this,
                                requestId,
                                trackIntent,
                                0);

                        // The auto-play pending intent reaches the cache service either by a
                        // direct download call or inside the DOWNLOAD intent with AUTOPLAY set to
                        // true.
                        if (autoPlayIntent != null) {

                            if (audioCacheService != null) {

                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            }
                            else {

                                serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            // Show a toast.
                            Toast.makeText(Radio168764.this,
                                    com.renmelin.popularacudedicatii.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 13: {

                // Cancelling a download needs the bound cache service. While it is unbound nothing
                // happens.
                if (playlist != null && audioCacheService != null) {

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {

                        // Tell the cache service to remove this from the queue.
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;

            case 19: {

                // Tell the cache service to delete this.
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {

                            serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            case 6: {

                // Show the track information.
                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {

                        trackItem.type.isLiveStream();
                        pendingAudioItem = trackItem;
                        showDialog(3);
                    }
                }
            }
            break;

            default: {

                handled = false;
            }
            break;
        }

        if (!handled) {

            return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * settings can now be written, the stored request code and row position continue to the
     * storage permission step; otherwise the pending request is dropped. The superclass still sees
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {

                    requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {

                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    /**
     * Request codes 1 to 3 are the ones passed by requestRingtonePermission, and the row to use is
     * read from permissionRingtoneType. Both pending fields are cleared afterwards whatever the
     * outcome, including for unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }


    /**
     * Stores the code and row first, because the explanation dialog's callback and
     * onRequestPermissionsResult read them later. If storage permission is already granted, the
     * sound is set right away. Otherwise an explanation dialog comes first when Android asks for
     * one, or the system prompt appears directly. Any refusal clears both fields.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {

        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(Radio168764.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio168764.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    // The positive button reads permissionRequestCode from the
                                    // field, which is why it was stored before the dialog was
                                    // shown.
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio168764.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                    }
                                    break;

                                    default: {

                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio168764.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {

            // Permission has been granted.
            switch (requestCode) {

                // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
                // types.
                case 1: {

                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {

                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {

                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Asks before sending the user to the system screen where this app may be allowed to change
     * system settings. The result returns to onActivityResult under request code 50, with the code
     * and row kept in the fields meanwhile.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {

        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Let the user allow this app to modify system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings page for this app alone.
                                intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {

                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                            break;

                            default: {

                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that the permission is granted at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {

            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * The three sound options start off, so their menu entries are not added. The share entry and
     * the toolbar share item start on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * -1 in either field means no permission request is pending. permissionRingtoneType carries
     * the row position, not a RingtoneManager type.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the superclass reports a delayed ad
        // load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // A running loader is cancelled with interruption allowed and forgotten, and the blink
        // timer is stopped before the activity goes away.
        if (pendingLoader != null) {

            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingAudioItem = null;

        if (blinkTimer != null) {

            blinkTimer.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {

        // Reconnect to the audio playback service.
        super.onStart();

        // Read which player type we are supposed to use right now.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when the service is neither bound nor already binding.
        // serviceBinding blocks a second bind while the first connection is pending.
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected receives it.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent i = new Intent("com.renmelin.popularacudedicatii.audio.action.START");
            i.setClass(Radio168764.this, AudioService.class);
            i.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive player update messages.
        if (audioServiceReceiver == null) {

            // Each receiver is created and registered once per start and unregistered and nulled
            // in onStop, so none stays registered while the activity is stopped.
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive ringtone messages.
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager events.
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update track display and buttons.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        // Detach from the audio playback service.
        // The service remains active to play the audio.
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio168764_PlaylistManager.isSavingOrExpanding(Radio168764.this)) {

            savePlaylistFile();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the player service.
        if (serviceBound) {

            // Unbinding leaves the service running and playing.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again. A null title
        // view also makes refreshPlaybackUi set the title afresh. The spinner is stopped and its
        // pending flag cleared.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // For expandable playlists, AdManager.reset runs first. An EXPANDED status triggers
        // another expand, a SAVED status reloads the file with the 24-hour limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {

            AdManager.reset();
            PlaylistStatus status = Radio168764_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Set to true when the activity is kept across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save the current playback state.
        super.onSaveInstanceState(outState);
        // Writes everything onCreate reads back, under the same keys. The description scroll
        // offset is read from the live dialog view only while the info dialog is showing;
        // otherwise no offset is written.
        if (pendingAudioItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastPageHtml);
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

        // Save the refresh action state.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    // Receive notifications from the services.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onPause() {

        // The list position and current track are saved on every pause, so they are stored even if
        // the activity is never resumed.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    private int toolbarColor;
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's copy, this is
     * the same object the service plays, so index and mode changes are seen by both.
     */
    private Playlist playlist;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the time view. blinkVisible starts false, so the first tick hides the
        // text and the second shows it again. Stopping the timer can leave the view hidden, which
        // is why callers set it VISIBLE after stop.
        public void run() {

            // Blink the position.
            if (timeCurrentView != null) {

                if (blinkVisible) {

                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {

                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;


    // Media player.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * trackTitleView and seekBar are looked up lazily; onStop and playTrack set them to null to
     * force a new lookup. statusText is the last title shown and is saved to the bundle.
     * autoPlayTrack is -1 when no particular row should start.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    // Player type for restoring the player type preference.
    private PlayerType playerType = PlayerType.STREAM;

    // Player service.
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives. serviceBinding marks a bind in progress.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose serviceReference yields the AudioService. Steps in
        // order: refresh the UI, resume the blink for a service paused on this playlist, reconcile
        // the two playlists, then apply any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Bind the UI to the new service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the UI.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {

                if (audioService.getState() == AudioService.PlayerState.Paused) {

                    if (blinkTimer != null) {

                        blinkTimer.start();
                    }
                }
            }

            // Sync up the playlist with the service.
            if (playlist == null ||
                    audioService == null) {

                return;
            }

            // If the service has no playlist then give it ours.
            // If it is playing the same playlist then use its live object.
            Playlist current = audioService.getPlaylist();
            // An empty or missing service playlist receives ours. If the service already holds the
            // same playlist, our field switches to the service's object and the adapter is pointed
            // at it, so rows show the live position. A different non-empty playlist is left alone.
            if (current == null ||
                    current.size() == 0) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            }
            else if (playlist.isSameAs(current)) {

                playlist = current;
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // Have the adapter redraw the items.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.setPlaylist(current);
                }
            }

            // Auto-play is allowed when the service is stopped, or paused on some other playlist,
            // so a track paused here is not restarted. Example: service paused on this playlist
            // gives false and nothing starts.
            boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // An explicit track takes precedence over the first-track default, and both flags are
            // cleared so auto-play happens once. When playlist was still null the method returned
            // earlier with the flags kept, and refreshPlaylistAdapter applies them when the list
            // arrives.
            if (autoPlayTrack >= 0) {

                // Auto play the selected item.
                if (canAutoPlay) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else {

                if (autoPlayOnStart) {

                    // Play the first item.
                    if (canAutoPlay) {

                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding audioLoader;
    /**
     * After connecting, the cache service selects audio_cache.dat and then loads and merges
     * Radio168764_cache.dat into it. audioLoader is cleared on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Bind to the service object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168764_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            audioLoader = null;
        }
    };

    /**
     * The layout manager is kept for savePlaylistState and refreshPlaylistAdapter.
     * refreshAnimating records a spinner request made before the refresh item existed.
     * needRefreshAction decides whether that item is kept. playlistExpandable selects the
     * manager-based load and save path.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * -1 means no color was given: the text color is read from the toolbar theme, and the current
     * value is kept when the theme attribute is missing. The play, pause and stop icons take the
     * color through SRC_IN, which keeps each icon's shape and replaces its color. The title and
     * time text use the color directly.
     */
    private void applyThemeColors(int contentColor) {

        // Use the given text color or derive it from the toolbar theme.
        if (contentColor == -1) {

            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {

                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {

            textColor = contentColor;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {

            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {

            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {

            tv.setTextColor(textColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {

            tv.setTextColor(textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {

            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Defaults kept until applyThemeColors replaces them.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time text from the service position, then posts itself again 1000
     * ms later while the service is playing. Once playback stops it is not rescheduled. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null && seekBar != null) {

                int position = audioService.getPosition();
                if (position != -1) {

                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
                else {

                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else if (audioService != null) {

                // Set the timer.
                int position = audioService.getPosition();
                if (position != -1) {

                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
                else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {

        // -1 means no toolbar color was found, so the control bar keeps its background. The text
        // color is still applied either way.
        if (toolbarColor != -1) {

            this.toolbarColor = toolbarColor;
            LinearLayout llButtons = (LinearLayout)findViewById(R.id.music_controls);
            if (llButtons != null) {

                llButtons.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    /**
     * The mode is written into both this playlist and the service's, which may be different
     * objects. It is then saved under PLAYLIST_MODE in the audio preferences, which getShuffleMode
     * reads first. A null or empty toast text shows nothing; the menu handlers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // Set the mode in the playlist.
        if (playlist != null) {

            playlist.shuffleMode = mode;
        }

        // Set the mode in the service playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {

            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {

                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so tapping shuffle or repeat quickly replaces the text instead of
     * queueing several toasts.
     */
    private void showToast(String text) {

        if (text != null &&
                text.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(Radio168764.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The service receives the mode through its setter, our playlist through its field, and the
     * choice is saved under REPEAT_MODE in the audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Set the mode in the service and the playlist.
        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {

            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {

                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * True only with both a service and a playlist, when isSameAs reports them as one. The service
     * need not actually be playing.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist. Example: a service playing another playlist leaves the play
     * button visible.
     */
    private void updatePlayButtons(boolean isPlaying) {

        // Show pause while this playlist is playing, otherwise show play.
        boolean enablePause = false;
        if (isPlaying &&
                isPlayingThisPlaylist()) {

            enablePause = true;
        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (enablePause) {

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

            if (enablePause) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The view is looked up once and cached. A missing view is ignored.
     */
    private void setTimeText(String timeString) {

        if (timeCurrentView == null) {

            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(timeString);
        }
    }


    private void setTrackTitle(String trackTitle) {

        // statusText is updated even when the view is missing, so the text is still saved to the
        // bundle and compared by the receivers.
        statusText = trackTitle;
        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * The index is set on our playlist first, so the list shows it even without a service. The
     * item comes from the adapter; if none is returned, or there is no service, nothing is sent.
     * The title view is dropped so refreshPlaybackUi sets the title afresh. If the service is not
     * bound, the same play intent is used to bind, and the refresh then happens in
     * onServiceConnected.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // Start.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction());
            i.setClass(Radio168764.this, audioService.getClass());
            i.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
            startService(i);

            // Clear the cached title text view so it gets rebound.
            trackTitleView = null;
            if (!serviceBound) {

                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {

                refreshPlaybackUi();
            }
        }
    }


    /**
     * Acts only when the service is on this playlist. The title is written only when the title
     * view is not cached, which is why playTrack and onStop clear it. With a track, the time is
     * shown and progressUpdater is scheduled while playing; without one the time reads 0:00.
     */
    private void refreshPlaybackUi() {

        // Set the track title and time if the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {

                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
                else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    if (timeCurrentView != null) {

                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {

                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }


    /**
     * Creates the adapter on first use, with this activity as all three listeners, or gives the
     * existing adapter the new playlist. It then scrolls to the saved list position. It also
     * applies auto-play when the service is already connected, mirroring onServiceConnected:
     * whichever of the two runs with both a playlist and a service available starts the track.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {

            return;
        }

        // Create the list adapter or give the existing one the new playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio168764));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last visible position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {

            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and on another
                // playlist. It is the same rule onServiceConnected uses.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {

                if (!autoPlayOnStart) {

                    return;
                }

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {

                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }


    /**
     * Gives a newly loaded or expanded playlist to the service while keeping its place. When the
     * service holds an older copy of the same playlist, the current index is carried over, and the
     * service's player state is copied in before the new list replaces the old one. A service on
     * an unrelated playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist serviceItemPlaylist = audioService.getPlaylist();
            if (serviceItemPlaylist != null) {

                Playlist.prepare();
                if (!serviceItemPlaylist.matches((Object) playlist)) {

                    if (!serviceItemPlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    // This is the same playlist, it is just out of date.
                    // Find the track in the new version of the playlist so we can sync the item to the service.
                    int currentIndex = serviceItemPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Example: old index 3 holds X but the service is on Y. Y is searched in
                    // the new list by item and then by URI, say found at 5, and 5 becomes current.
                    // If Y is absent, -1 fails isValidIndex and the new list keeps its own index.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceItemPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {

                            currentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (currentIndex == -1) {

                                currentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else {

                            currentIndex = -1;
                        }
                    }

                    // Set the current track.
                    if (newPlaylist.isValidIndex(currentIndex)) {

                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Keep the playing state of the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the service playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Builds an expander playlist with the same path and modes as onCreate and places it in the
     * manager's static slot. It then sends EXPAND with the four resource array ids and the file
     * name. SAVE_AFTER_EXPANDING asks the manager to write the file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {

        // Expand the playlist and reload it.
        Intent serviceIntent = new Intent(
                "com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio168764_PlaylistManager.class);

        // Create the expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio168764.this);
        expander.path = "Radio168764/radio_playlist_594675_389039_168764";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio168764_PlaylistManager.setLoadedPlaylist(expander.build());

        // Add the resource ids to the service intent.
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168764_track_files);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168764_track_titles);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168764_track_descriptions);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168764_track_types);

        // Add the filename to the service intent.
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168764_playlist.json");
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }


    /**
     * Asks the manager to read the saved JSON file, passing maxAgeMillis along. The answer is one
     * of the PlaylistManagerReceiver broadcasts; PLAYLIST_NOT_LOADED there leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Build the service intent.
        Intent serviceIntent = new Intent(
                "com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.action.LOAD",
                null,
                Radio168764.this,
                Radio168764_PlaylistManager.class);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168764_playlist.json");
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }


    /**
     * Lookup order: saved preference, then our playlist's mode, then the service's, then
     * SEQUENTIAL. A saved value must be a ShuffleMode name, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Expanding the refresh item's action view shows the spinner. While the menu item does not
     * exist yet, refreshAnimating remembers the request and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {

        // Show progress.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {

            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared whether or not the item exists, so a pending start request is dropped
     * too.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and, for the ringtone type only, a phone radio. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {

        // Check if we can set the ringtone.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {

                    item = playlist.getItem(position);
                }

                // Set the ringtone.
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // Streaming audio cannot be set as a ringtone.
                        String typeText = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio168764.this,
                                getString(R.string.unable_to_set_live_stream, typeText),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            Intent serviceIntent = new Intent(Radio168764.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else {

                            // Toast that we cannot set a ringtone on devices without telephony.
                            Toast.makeText(Radio168764.this, com.renmelin.popularacudedicatii.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {

                    // Toast that the selected playlist item could not be obtained.
                    Toast.makeText(Radio168764.this,
                            com.renmelin.popularacudedicatii.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {

                // Toast that the playlist is not ready.
                Toast.makeText(Radio168764.this, com.renmelin.popularacudedicatii.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            // Toast that the selection cannot be saved.
            String typeText = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio168764.this,
                    getString(R.string.unable_to_set_no_external_storage, typeText),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int typeId;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    /**
     * Builds share text. After a title, the known artist, album and year follow in brackets in
     * that order, separated by commas: title "T", artist "A", year "1999" give "T (A, 1999)", and
     * album "B" alone gives "T (B)". A shareable URI is appended after a space. With no title, the
     * URI alone is used. The result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem trackItem) {

        String description = "";
        if (trackItem != null) {

            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Append the known details in brackets, separated by commas.
                if (hasArtist || hasAlbum || hasYear) {

                    String details = trackTitle + " (";
                    if (hasArtist) {

                        details = details + trackArtist;
                        if (hasAlbum) {

                            details = details + ", " + trackAlbum;
                        }
                        if (hasYear) {

                            details = details + ", " + trackYear;
                        }
                    }
                    else if (!hasAlbum) {

                        if (hasYear) {

                            details = details + trackYear;
                        }
                    }
                    else {

                        details = details + trackAlbum;
                        if (hasYear) {

                            details = details + ", " + trackYear;
                        }
                    }

                    trackTitle = details + ")";
                }

                if (trackItem.hasShareableUri()) {

                    description = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.uri;
                }
                else {

                    description = trackTitle;
                }
            }
            else {

                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {

                    description = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void savePlaylistFile() {

        // The playlist to save travels through the manager's static slot, not the intent, so it is
        // set before the SAVE request starts.
        Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.Radio168764.PlaylistManager.action.SAVE", null, this, Radio168764_PlaylistManager.class);
        serviceIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168764_playlist.json");
        Radio168764_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A named preference file, separate from the activity's own getPreferences file. It holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {

        return getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False without a bound cache service or without a name. Otherwise it checks whether a file
     * exists at the path the service returns.
     */
    private boolean cacheFileExists(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168764_activity_title);
    }
    @Override
    protected void setContentView() {
        // audio_main must supply the recycler, the music_controls stub and the content-ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * One checker shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }
    private static boolean ready = true;


    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads all state through it.
         */
        Radio168764 activity;

        /**
         * Walks the playlist in order and stops early once cancelled. Each entry the cache service
         * reports as available is brought in line with storage and the player. A cached flag is
         * cleared when its file is missing or caching is disabled. A DOWNLOADED entry becomes
         * cached if its file exists, and NONE otherwise. Returns whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {

                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent only matters together with playingThisPlaylist in the checks
                    // below, so while another playlist plays, the AudioItem.empty() value has no
                    // effect.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {

                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {

                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {

                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {

                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {

                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when auto-download is on and the
                                // item is downloadable and not a stream. PLAYING or STREAMING
                                // entries that are not the service's current item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {

                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED when paused. A stopped service leaves the entry
                            // unchanged through continue.
                            if (playingThisPlaylist && isCurrent) {

                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {

                                    playState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else {

                                    if (!activity.audioService.isPaused()) {

                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {

                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {

                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {

                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                        continue;
                                    }

                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {

                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {

                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
