/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play/pause/stop controls and a bottom
 * status bar, all driven by a bound AudioService. The playlist is either built straight from
 * resource arrays or obtained through the Radio168762_PlaylistManager service, which loads,
 * expands and saves it and reports back by local broadcasts to PlaylistManagerReceiver. Playback
 * changes reach the screen through AudioServiceReceiver broadcasts and through the audioConnection
 * binding. All of these paths share the playlist, audioService and auto-play fields. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts are handled only while the activity is started. Context-menu actions open track-info
 * dialogs (stream listener stats or tag metadata) or set a track as a system sound after the
 * needed permissions are granted.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so a tap on a row arrives at onItemClick and a
 * long press builds its menu in onCreateContextMenu.
 */
public class Radio168762 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Turns the audio service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            // Broadcasts about any other playlist are ignored, so this screen never shows another
            // list's state or progress. This is also the exit when audioService or playlist is
            // null, because isPlayingPlaylist returns false then.
            if (isPlayingPlaylist() == false) return;

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals (action)) {
                String stateName = intent.getStringExtra ("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra ("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState constant and NullPointerException when the extra is missing, so the
                // service must always send a valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf (stateName);
                switch (state) {
                    // A new track is starting: show its title, show the pause button, reset
                    // progress to 0:00, and stop any blinking left over from a paused state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText ());
                        }
                        updatePlayButtons (true);
                        // The blinker toggles the time view between visible and invisible.
                        // Stopping it could leave the time hidden, so visibility is forced back
                        // after every stop.
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText ("0:00");
                        break;

                    case Playing:
                        // updatePlaybackState also starts the once-a-second progress loop when the
                        // service reports it is playing.
                        updatePlaybackState();
                        updatePlayButtons (true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // seekBar is cleared in onStop, so it may need to be looked up again here
                        // before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText ("0:00");
                        updatePlayButtons (false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility (View.VISIBLE);
                        }
                        // The title is cleared only when it is not the no-track text. A "no track"
                        // message therefore stays on screen after the player stops, while a stale
                        // track name is removed.
                        if (statusText != null && statusText.equals(getString (R.string.no_track)) == false) {
                            setTrackTitle ("");
                        }
                        break;

                    // While paused the play button comes back and the elapsed time starts
                    // blinking. The time view is restored only by the next Preparing, Playing or
                    // Stopped state.
                    case Paused:
                        updatePlayButtons (false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the current row is rebound with the new
                // state. recyclerView is assumed non-null here because onCreate always sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals (action)) {
                // Progress ticks move the seek bar when one is present. Either way the elapsed
                // time text is rewritten from the same position value.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra ("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);

                    seekBar.setProgress (seekPosition);
                    setTimeText (TimeFormatter.format (seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra ("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);

                    setTimeText (TimeFormatter.format (seekPosition));
                }
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String text = intent.getStringExtra ("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real title that arrives
                // while the player is stopped is blanked instead, unless the screen is already
                // showing the no-track text.
                if (text == null || text.length() == 0) {
                    text = getString (R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && statusText.equals(getString (R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                setTrackTitle (text);
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals (action)) {
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals (action)) {
                final String message = intent.getStringExtra ("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");

                // A service error message replaces the title line. A null message leaves the
                // current title unchanged.
                if (message != null) setTrackTitle (message);
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts while the activity is started; it is
     * registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals (action)) {
            }
            else if ("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals (action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {

        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the screen's playlist, and failures reset the refresh spinner or trigger a new expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist () == null
                     || audioService.getPlaylist ().isSameAs (playlist) == true) {
                        autoPlay = true;
                    }
                }
                // A newly loaded list always starts with repeat OFF. The shuffle mode comes from
                // getPlaylistMode, so the saved preference survives reloads.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode ();

                // The manager hands over its result through a static accessor rather than the
                // broadcast. A null result leaves the current playlist and view untouched.
                final Playlist newList = Radio168762_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the view refresh. That way the service's
                    // current track index is copied into the new list before refreshPlaylistView
                    // decides whether to auto-play.
                    syncServicePlaylist (playlist);

                    refreshPlaylistView();
                    // After a load the list is saved straight back. The expand path doesn't do
                    // this because its request already asked the manager to save after expanding.
                    savePlaylist();

                    if (autoPlay == true) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    // After a reload, a paused player on this playlist makes the time blink again,
                    // since the blinker state is not carried by the broadcast.
                    if (audioService != null && isPlayingPlaylist () == true) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start ();
                        }
                    }
                }
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // Expand the playlist again.
                expandPlaylist();
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same handling as PLAYLIST_LOADED, minus the save and the paused-state blink.
                boolean autoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist () == null
                     || audioService.getPlaylist ().isSameAs (playlist) == true) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode ();

                final Playlist newList = Radio168762_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist (playlist);

                    refreshPlaylistView();

                    if (autoPlay == true) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no new list arrived, so a failed expansion
                // result never leaves it spinning.
                hideRefreshProgress();
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            }
            else if ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.ERROR".equals (action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws for an unknown
                // name. Only expansion errors change the UI, because the refresh spinner is shown
                // only around expansion.
                final String statusName = intent.getStringExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's records for this playlist with the files on
     * disk and with the service's current play state. The radio field must be set before execute,
     * because doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio168762 radio;
        @Override
        protected final Boolean doInBackground (Object... params)
        {
            boolean changed = false;

            // With no playlist or no cache service nothing is checked, and the result is false, so
            // no redraw follows.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled ();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled ();

                if (radio.audioService != null) {
                    // When this playlist is not the one playing, currTrack is AudioItem.empty().
                    // The live-status branch below also requires playingPlaylist, so no row is
                    // treated as current in that case.
                    boolean playingPlaylist = radio.playlist.isSameAs (radio.audioService.getPlaylist());
                    AudioItem currTrack;

                    if (playingPlaylist == true) currTrack = radio.audioService.getCurrentItem();
                    else currTrack = AudioItem.empty();

                    final int total = radio.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // scan early. Null items are skipped.
                    for (int i = 0; i < total && isCancelled() == false; ++i) {
                        final AudioItem item = radio.playlist.getItem (i);
                        if (item == null) continue;

                        final String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs (currTrack);

                        if (radio.cacheService.isAvailable (uri) == true) {
                            final CacheItem cacheItem = radio.cacheService.getItem (uri);
                            // A record flagged cached whose file is gone loses its flag.
                            // storageAvailable is false when caching is disabled, so turning the
                            // cache off clears every cached flag on the next run.
                            if (cacheItem.cached == true) {
                                boolean fileExists = storageAvailable && radio.isCachedFileAvailable (cacheItem.fileName);
                                if (fileExists == false) {
                                    radio.cacheService.setItemFlag (uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && radio.isCachedFileAvailable (cacheItem.fileName);
                                if (fileExists == true) {
                                    radio.cacheService.setItemFlag (uri, true);
                                }
                                else {
                                    radio.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are re-queued only when auto-download is allowed,
                            // and only for downloadable, non-live items.
                            if (downloadAllowed == true && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
                                    radio.cacheService.queueDownload (item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                  || cacheState == CacheItem.CacheState.STREAMING) {
                                if (playingPlaylist == false || isCurrentItem == false) {
                                    radio.cacheService.setItemStatus (uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row takes its status from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. A
                        // stopped service leaves the record's status as it is.
                        if (playingPlaylist == true && isCurrentItem == true) {
                            if (radio.audioService.isPlaying() == true) {
                                if (radio.audioService.isStreaming() == true) {
                                    radio.cacheService.setItemStatus (uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.cacheService.setItemStatus (uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (radio.audioService.isPaused() == true) {
                                radio.cacheService.setItemStatus (uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int total = radio.playlist.size();
                    for (int i = 0; i < total && isCancelled() == false; ++i) {
                        final AudioItem item = radio.playlist.getItem (i);
                        if (item == null) continue;

                        final String uri = item.uri;

                        if (radio.cacheService.isAvailable (uri) == false) continue;

                        final CacheItem cacheItem = radio.cacheService.getItem (uri);
                        if (cacheItem.cached == true) {
                            boolean fileExists = storageAvailable && radio.isCachedFileAvailable (cacheItem.fileName);
                            if (fileExists == false) {
                                radio.cacheService.setItemFlag (uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = storageAvailable && radio.isCachedFileAvailable (cacheItem.fileName);
                            if (fileExists == true) {
                                radio.cacheService.setItemFlag (uri, true);
                            }
                            else {
                                radio.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Returns whether any record was changed, so onPostExecute redraws the list only when
            // something differs.
            return new Boolean (changed);
        }
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute (Boolean result)
        {
            // A task cancelled after finishing its work still does not touch the views.
            if (isCancelled() == false && result.booleanValue() == true) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the toolbar, the player controls and the track list, restores
     * saved state, and loads or expands the playlist.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Receivers are registered through this manager in onStart, which always follows onCreate,
        // so it must be set here first.
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Radio168762_activity_title);

        // Hide the bottom bar if it can't be inflated.
        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource (R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, and
            // later findViewById calls such as the one for music_controls keep working.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility (View.GONE);
            }
        }

        // Watch for button clicks.
        if (playButton == null) {
            // Each button is looked up only if it is not already cached, and it is wired only if
            // the layout actually contains it.
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is not null-checked here. Later code such as playTrackAt calls
        // recyclerView.getAdapter directly, so the layout must always contain the recycler id.
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        // Label used when sharing without a track.
        if (defaultLabelIndex == -1) {
            defaultLabelIndex = StationLabels.getDefaultId (this);
        }

        // needInfo becomes true when a track-info dialog was open or its data was still being
        // fetched when the state was saved. In that case an old saved playlist is not accepted.
        boolean needInfo = false;

        // See if we're rebuilding from a saved state.
        if (savedInstanceState != null) {
            needInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = needInfo;
            // Restores the stream URL remembered by the info error callback, so the same stream is
            // not queried again after recreation.
            lastFailedUrl = savedInstanceState.getString ("LastBad7Html");
            // A non-null item means a fetch was in progress. The progress dialog is recreated by
            // the dialog framework, and onPrepareDialog restarts the fetch from this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            if (trackInfoItem != null) {
                needInfo = true;
            }

            trackTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackYear = savedInstanceState.getString ("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null) setTrackTitle (statusText);

            // refreshing records a spinner request made before the menu existed, refreshNeeded
            // decides whether the refresh item is kept in the menu, and playlistExpandable decides
            // the load path and the save in onStop.
            refreshing = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent ();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation. After a rotation it
            // reads as -1, so recreating the activity doesn't restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra ("fromNotification", false);
        }

        // Play automatically the first time, when not coming from the
        // now-playing notification.
        if (savedInstanceState == null && fromNotification == false) {
            autoPlayOnStart = true;
        }

        // When the manager is already loading, its broadcast will deliver the playlist, so only
        // the flags and spinner are set up. Otherwise this screen starts the load itself.
        if (Radio168762_PlaylistManager.isLoading (this) == false) {
            playlistExpandable = Playlist.isExpandable (this,
                    R.array.Radio168762_track_types, R.array.Radio168762_track_files);

            if (playlistExpandable == true) {
                refreshNeeded = true;

                // Accept a saved playlist up to one day old, unless track info is pending.
                boolean acceptOldPlaylist = false;
                if (showingTrackInfo == false && needInfo == false) {
                    acceptOldPlaylist = true;
                }
                // The maximum age is 86,400,000 ms (24 × 60 × 60 × 1000). 0 is passed instead when
                // track info is pending.
                loadPlaylist (acceptOldPlaylist ? 86400000L : 0L);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no round trip to the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path = "Radio168762/radio_playlist_594675_389039_168762";
                Playlist.PlaylistExpander loaded = expander.fromResources (this,
                        R.array.Radio168762_track_files, R.array.Radio168762_track_titles,
                        R.array.Radio168762_track_descriptions, R.array.Radio168762_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode ();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags restored from the bundle are kept. Only a fresh start
            // recomputes whether the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable (this,
                        R.array.Radio168762_track_types, R.array.Radio168762_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio168762_PlaylistManager.isExpanding (this) == true) {
                // If the menu doesn't exist yet, showRefreshProgress only sets refreshing, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Have the hardware volume keys control the music, regardless of playback state.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // Ad space at the bottom.
        LinearLayout ll = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, ll);

        Display dpy = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay ();
        // rotation is left at -1 when no default display is returned.
        if (dpy != null) rotation = dpy.getRotation ();

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme, because the
        // swatch colour isn't known yet.
        applyToolbarColor (-1);
    }

    /**
     * Builds the two managed dialogs: the track-info dialog and the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id) {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView (trackInfoView)
                .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                        // reopened after recreation and its scroll is not saved.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener (new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case TRACK_INFO_PROGRESS_DIALOG:
            ProgressDialog pd = new ProgressDialog (this);
            pd.setMessage (getString (R.string.getting_track_info));
            pd.setIndeterminate (true);
            pd.setOnCancelListener (new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so a later recreation does not restart it. With no task running,
                        // nothing is removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog (TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
            return pd;
        }
        // Any other dialog id is left to the superclass.
        return super.onCreateDialog (id);
    }

    /**
     * Runs before every showDialog. For TRACK_INFO_DIALOG it fills the view from the track*
     * fields; for TRACK_INFO_PROGRESS_DIALOG it starts the fetch that later opens
     * TRACK_INFO_DIALOG.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Filled only while showingTrackInfo is true. The result handlers set it just before
            // calling showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText (trackTitle);
                    }
                    else {
                        tv.setText (getString (R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a divider line and a text view, shown or
                // hidden together. An empty artist, album, year, stats or description therefore
                // leaves no empty heading.
                View label = trackInfoView.findViewById (R.id.artist_heading);
                View line = trackInfoView.findViewById (R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById (R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (label != null) label.setVisibility (View.VISIBLE);
                    if (line != null) line.setVisibility (View.VISIBLE);
                    if (tv != null) {
                        tv.setText (trackArtist);
                        tv.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (label != null) label.setVisibility (View.GONE);
                    if (line != null) line.setVisibility (View.GONE);
                    if (tv != null) tv.setVisibility (View.GONE);
                }

                label = trackInfoView.findViewById (R.id.album_heading);
                line = trackInfoView.findViewById (R.id.album_line);
                tv = (TextView) trackInfoView.findViewById (R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (label != null) label.setVisibility (View.VISIBLE);
                    if (line != null) line.setVisibility (View.VISIBLE);
                    if (tv != null) {
                        tv.setText (trackAlbum);
                        tv.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (label != null) label.setVisibility (View.GONE);
                    if (line != null) line.setVisibility (View.GONE);
                    if (tv != null) tv.setVisibility (View.GONE);
                }

                label = trackInfoView.findViewById (R.id.year_heading);
                line = trackInfoView.findViewById (R.id.year_line);
                tv = (TextView) trackInfoView.findViewById (R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (label != null) label.setVisibility (View.VISIBLE);
                    if (line != null) line.setVisibility (View.VISIBLE);
                    if (tv != null) {
                        tv.setText (trackYear);
                        tv.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (label != null) label.setVisibility (View.GONE);
                    if (line != null) line.setVisibility (View.GONE);
                    if (tv != null) tv.setVisibility (View.GONE);
                }

                label = trackInfoView.findViewById (R.id.shoutcast_heading);
                line = trackInfoView.findViewById (R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (label != null) label.setVisibility (View.VISIBLE);
                    if (line != null) line.setVisibility (View.VISIBLE);
                    if (tv != null) {
                        tv.setText (trackShoutcast);
                        tv.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (label != null) label.setVisibility (View.GONE);
                    if (line != null) line.setVisibility (View.GONE);
                    if (tv != null) tv.setVisibility (View.GONE);
                }

                label = trackInfoView.findViewById (R.id.description_heading);
                line = trackInfoView.findViewById (R.id.description_line);
                tv = (TextView) trackInfoView.findViewById (R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (label != null) label.setVisibility (View.VISIBLE);
                    if (line != null) line.setVisibility (View.VISIBLE);
                    if (tv != null) {
                        tv.setText (trackDescription);
                        tv.setVisibility (View.VISIBLE);

                        // Give the new text a chance to lay out before scrolling.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (
                            R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post (new Runnable () {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is 0 for a freshly fetched dialog and the
                                    // saved offset after recreation, so the description returns to
                                    // where the user left it.
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (label != null) label.setVisibility (View.GONE);
                    if (line != null) line.setVisibility (View.GONE);
                    if (tv != null) tv.setVisibility (View.GONE);
                }
            }
            break;

        // Picks one of three fetch routes for trackInfoItem: listener stats for live streams, tags
        // from a packaged asset, or stream metadata for any other URI.
        case TRACK_INFO_PROGRESS_DIALOG: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the server's stats unless this URL was the last one to fail.
                // A known failure goes straight to empty stats, so the dialog opens at once.
                if (item.type.isLiveStream() == true) {
                    if (isNewUrl (item.uri) == true) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener () {
                            @Override
                            public void onResult (ListenerStats stats)
                            {
                                showTrackInfo (item, stats);
                            }

                            @Override
                            public void onError (String url, int code)
                            {
                                // Remember a stream whose server gives no stats page; onResult
                                // follows with empty stats.
                                if (code != StreamInfoTask.ERROR_IO) lastFailedUrl = url;
                            }
                        };
                        // infoTask is kept so cancelling the progress dialog or onDestroy can stop
                        // the request.
                        StreamInfoTask streamTask = new StreamInfoTask (infoListener);
                        infoTask = streamTask;
                        String urls[] = new String[] { item.uri };
                        streamTask.execute (urls);
                        return;
                    }
                    // With empty stats setTrackInfo keeps only the item's title and description.
                    showTrackInfo (item, ListenerStats.empty());
                    return;
                }

                trackInfoItem = item;
                // The UI part of the callback is posted to handler, which was created on the main
                // thread with the activity, so the dialogs are only touched there.
                final TrackInfoListener metadataListener = new TrackInfoListener () {
                    @Override
                    public void onTrackInfo (final TrackInfo metadata)
                    {
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post (new Runnable () {
                                @Override
                                public void run()
                                {
                                    removeDialog (TRACK_INFO_PROGRESS_DIALOG);

                                    trackTitle = item.title;
                                    if (metadata != null) {
                                        trackAlbum = metadata.album;
                                        trackArtist = metadata.artist;
                                        trackYear = metadata.year;
                                    }
                                    else {
                                        // Missing metadata blanks album, artist and year, so
                                        // values from a previously shown track never leak into
                                        // this dialog.
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                    }
                                    // Stats only exist for live streams, so the stats section
                                    // stays hidden for files.
                                    trackShoutcast = "";

                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    // Local asset: read the tags from the packaged file.
                    AssetMetadataTask assetTask = new AssetMetadataTask (metadataListener);
                    infoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // The asset path is prefixed with the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null
                            && "".equals (folder) == false) {
                                filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor fd = getAssets ().openFd (filename);
                        AssetFileDescriptor fds[] = new AssetFileDescriptor[] { fd };
                        assetTask.execute (fds);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post (new Runnable () {
                                @Override
                                public void run()
                                {
                                    removeDialog (TRACK_INFO_PROGRESS_DIALOG);

                                    setTrackInfo (item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is read from its URI by StreamMetadataTask, which reports to the
                // same listener.
                StreamMetadataTask metadataTask = new StreamMetadataTask (metadataListener);
                infoTask = metadataTask;
                String urls[] = new String[] { item.uri };
                metadataTask.execute (urls);
                return;
            }
            else {
                // With no item left to fetch, the progress dialog is closed. The removal is
                // posted, so it runs after the current showDialog call returns.
                if (handler != null) {
                    handler.post (new Runnable () {
                        @Override
                        public void run()
                        {
                            Radio168762.this.removeDialog (TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
        }
    }
    @Override
    protected void onDestroy()
    {
        // Stops any running info fetch so its callback does not post dialogs to a destroyed
        // activity. The service reference is dropped so it is not used after destruction.
        if (infoTask != null) {
            infoTask.cancel (true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu (menu);
    }
    /**
     * The share item is pinned to the toolbar with an icon when showShareItem is set, and removed
     * otherwise. The refresh item exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.radio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem (R.id.share);
        }

        if (refreshNeeded) {
            // refreshItem is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse its action view. A request made before the menu existed is replayed here.
            refreshItem = menu.findItem (R.id.refresh);
            if (refreshing) showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }
    /**
     * handled tracks whether this switch consumed the item. Anything left unhandled is offered to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId ();
        boolean handled = true;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (id) {
        case R.id.refresh:
            // The scroll position is saved first, so refreshPlaylistView can scroll back to it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Share text is built from the service's now-playing text and shareable URI when it has a
        // track, otherwise from the playlist's current item. For example, now playing "Song" gives
        // the listening_to text for "Song", followed by a space and the URI when it can be shared.
        case R.id.share:
            String trackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (trackTitle.equals (getString (R.string.no_track)) == false) {
                        trackTitle = getString (R.string.listening_to, trackTitle);
                    }
                    else trackTitle = "";
                }
                else trackTitle = "";

                AudioItem trackItem = audioService.getCurrentItem ();
                if (trackItem != null && trackItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += trackItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    trackTitle = describeItem (trackItem);
                }
            }

            // If nothing could be described, the station label at defaultLabelIndex is shared
            // instead.
            if (trackTitle.length() == 0) {
                trackTitle = getString (R.string.listening_to,
                        StationLabels.getLabel (this, defaultLabelIndex));
            }

            Intent shareIntent = new Intent (android.content.Intent.ACTION_SEND);
            shareIntent.setType ("text/plain");
            shareIntent.putExtra (android.content.Intent.EXTRA_TEXT, trackTitle);
            startActivity (shareIntent);
            break;

        case R.id.goto_current_track:
            Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode (repeatMode, null);
            }
            else handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode (repeatMode, null);
            }
            else handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode (repeatMode, null);
            }
            else handled = false;
            break;

        // The shuffle items set the mode without a toast. handled stays false, so the superclass
        // also sees these items.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode (shuffleMode, null);
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode (shuffleMode, null);
            handled = false;
            break;
        }

        // Stop is sent as an intent to the service class rather than as a direct call.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                startService (stopIntent);
            }
            break;

        default:
            handled = false;
            break;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected (item) == true) return true;
            return false;
        }
        return true;
    }
    /**
     * Refreshes title, time and buttons from the service, but only when the service is bound and
     * playing this screen's playlist.
     */
    private void updatePlaybackState()
    {
        if (audioService != null && isPlayingPlaylist() == true) {
            if (audioService.hasTrack() == true) {
                // The title is only written while titleView is unset, which is the case after
                // onStop and after playTrackAt clear it. Other title changes come from broadcasts.
                if (titleView == null) {
                    setTrackTitle (audioService.getNowPlayingText());
                }
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position, and the time shows "0:00".
                    if (seekPosition != -1) {
                        setTimeText (TimeFormatter.format (seekPosition));
                    }
                    else {
                        setTimeText ("0:00");
                    }
                    if (audioService.isPlaying() == true && timeView != null) {
                        // Starts the one-second progress loop. progressRunnable then reschedules
                        // itself for as long as the service keeps playing.
                        timeView.postDelayed (progressRunnable, 1000 /* milliseconds */);
                    }
            }
            else {
                setTimeText ("0:00");
            }
            updatePlayButtons (audioService.isPlaying());
        }
    }
    /**
     * Asks the manager service to load the saved playlist file if it is no older than the given
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAgeMilliscs)
    {
        final Intent intent = new Intent ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.LOAD",
            null, this, Radio168762_PlaylistManager.class);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliscs);
        startService (intent);

        // PlaylistManagerReceiver is told when the playlist has been loaded.
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means refreshPlaylistView can restore the scroll position after
        // any return to the screen.
        saveListPosition();

        // Cleared here and set only in onRetainCustomNonConfigurationInstance, which runs when the
        // activity is recreated for a configuration change.
        configChanging = false;
    }
    /**
     * The keys written here must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // A pending fetch item is saved so the progress dialog can restart the fetch after
        // recreation.
        if (trackInfoItem != null) outState.putParcelable ("GettingTrackInfo", trackInfoItem);

        outState.putString ("LastBad7Html", lastFailedUrl);

        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. A closed dialog keeps the
        // previous value, and onCreate defaults it to 0.
        if (showingTrackInfo
            && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackTitle);
        outState.putString ("TrackInfoAlbum", trackAlbum);
        outState.putString ("TrackInfoArtist", trackArtist);
        outState.putString ("TrackInfoYear", trackYear);
        outState.putString ("TrackInfoShoutcast", trackShoutcast);
        outState.putString ("TrackInfoDescription", trackDescription);

        outState.putBoolean ("StartProgressWhenActionReady", refreshing);
        outState.putBoolean ("NeedRefreshAction", refreshNeeded);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Binds the audio service and registers the three receivers. onStop undoes each step, and the
     * null checks keep one registration per receiver.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread on every start, so changes made elsewhere take
        // effect when the screen returns.
        playerMode = PodcastPreferences.getPlayerType (this);

        // audioStarting blocks a second bind while the first is still connecting. onStop resets
        // both flags after unbinding.
        if (audioBound == false && audioStarting == false) {
            audioStarting = true;
            Intent intent = new Intent ("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            // 3 is the player type this screen passes to the service everywhere it starts or binds
            // it.
            intent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to now-playing updates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            filter.addAction ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            filter.addAction ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            filter.addAction ("com.renmelin.popularacudedicatii.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver (ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }

        // Make sure the title, time, etc. are current.
        updatePlaybackState();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    /**
     * Only expandable playlists reload on return: EXPANDED re-runs the expansion, and SAVED
     * reloads the file if it is at most a day old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio168762_PlaylistManager.getStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load max 1 day old (86,400,000 milliseconds)
                loadPlaylist (86400000);
            }
        }
    }
    /**
     * Saves the playlist, stops the cache scan, unbinds the service and unregisters every
     * receiver. The cached view references are dropped so they are looked up again on return.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true) {
            boolean saving = Radio168762_PlaylistManager.isSaving (this);
            // No new save is started while the manager is still writing a previous one.
            if (saving == false) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel (true);
            cacheTask = null;
        }
        if (audioBound == true) {
            unbindService (audioConnection);
            audioBound = false;
            audioStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        // Resets refreshing too, so a spinner request pending at stop time is not replayed when
        // the menu is next created.
        hideRefreshProgress();
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which expands it
     * and saves it when done. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio168762_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Radio168762/radio_playlist_594675_389039_168762";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode ();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager's current playlist is replaced with one built from these settings before the
        // EXPAND request starts, and the request carries only the resource ids and file name.
        Radio168762_PlaylistManager.setCurrentPlaylist (expander.build());

        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168762_track_files);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168762_track_titles);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168762_track_descriptions);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168762_track_types);
        // Same file name as PLAYLIST_FILENAME, so the expanded list is saved where loadPlaylist
        // and savePlaylist look for it.
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168762_playlist.json");
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);

        // The spinner stays up until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }
    /**
     * The SAVE intent carries only the file name, so the playlist must be handed to the manager
     * with setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent ("com.renmelin.popularacudedicatii.Radio168762.PlaylistManager.action.SAVE",
            null, this, Radio168762_PlaylistManager.class);
        intent.putExtra ("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio168762_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * saved position and performs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter (new PlaylistAdapter (this,
                this /*listener*/, this /*contextListener*/,
                playlist, R.layout.audio_list_row_radio168762));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
            }
        }
        SharedPreferences p = getPreferences (0);
        if (p != null) {
            // Position 0 is used when no position has been saved yet.
            int listIndex = p.getInt (LIST_POSITION_PREF, 0);
            if (layoutManager != null) layoutManager.scrollToPosition (listIndex);
        }

        // Auto-play waits until both the playlist and the service exist. If either is missing, the
        // flags stay set for audioConnection to act on.
        if (playlist != null && audioService != null) {
            // Start playback only if the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs (audioService.getPlaylist());
                if (audioService.isStopped() == true) {
                    playTrackAt (autoPlayTrack);
                }
                else if (audioService.isPaused() == true && samePlaylist == false) {
                    playTrackAt (autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart == true) {
                boolean samePlaylist = playlist.isSameAs (audioService.getPlaylist());
                if (audioService.isStopped() == true) {
                    playTrackAt (0);
                }
                else if (audioService.isPaused() == true && samePlaylist == false) {
                    playTrackAt (0);
                }
            }
            else return;

            autoPlayOnStart = false;
        }
    }
    /**
     * A negative position is RecyclerView's "no position" value for a row that is no longer bound,
     * so it is ignored.
     */
    @Override
    public final void onItemClick (int position)
    {
        // Play the selected track.
        if (position < 0) {
            return;
        }
        playTrackAt (position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * The menu group id names the action and the item id carries the row position.
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex (position)) {
            AudioItem item = playlist.getItem (position);
            if (item != null) {
                menu.setHeaderTitle (item.title);

                // Group 6: track info
                menu.add (6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with telephony.
            if (canSetRingtone == true && isPhone()) {
                menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification == true) {
                menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm == true) {
                menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare == true) {
                menu.add (4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the storage write permission before setting a sound. pendingType and pendingIndex are
     * stored so the permission callbacks can finish the request.
     */
    private void setAsSoundWithPermission (final int type, final int itemIndex)
    {
        pendingType = type;
        pendingIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested when the user accepts.
                showPermissionDialog (getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the menu type (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions (Radio168762.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A refusal clears the pending request, so a later permission
                                    // result does nothing.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener () {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions (this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Menu types map to sound types 1, 2 and 4. For example, the alarm item (group 3)
            // calls setAsRingtone with 4, the code getSoundTypeName expects for alarms.
            switch (type) {
            case 1:
                setAsRingtone (itemIndex, 1);
                break;

            case 2:
                setAsRingtone (itemIndex, 2);
                break;

            case 3:
                setAsRingtone (itemIndex, 4);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * The item id is the row position and the group id is the action. Each action checks the
     * playlist or the service itself before using the index.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int index = item.getItemId();
        // -1 marks items that carry no row position, and these go to the superclass.
        if (index == -1) return super.onContextItemSelected (item);

        final int type = item.getGroupId();

        switch (type) {
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem (index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    // The fetch is not started here. onPrepareDialog for the progress dialog reads
                    // trackInfoItem and starts it.
                    trackInfoItem = trackItem;
                    showDialog (TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            break;

        case 1:
            // Ringtone
            if (canSetRingtone == true) {
                // Writing system settings is checked first, then storage. Without it, the settings
                // screen is opened, and onActivityResult resumes through setAsSoundWithPermission.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, index);
                }
                else {
                    requestWriteSettingsPermission (1, index);
                }
                return true;
            }
            break;

        case 2:
            // Notification sound
            if (canSetNotification == true) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, index);
                }
                else {
                    requestWriteSettingsPermission (2, index);
                }
                return true;
            }
            break;

        case 3:
            // Alarm sound
            if (canSetAlarm == true) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, index);
                }
                else {
                    requestWriteSettingsPermission (3, index);
                }
                return true;
            }
            break;

        case 4:
            // Share
            if (canShare == true) {
                Intent shareIntent = null;
                String itemText = "";
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem (index);
                    if (trackItem != null) {
                        itemText = describeItem (trackItem);
                        // describeItem wraps its text in listening_to; if that still comes out
                        // empty, the station label is shared instead.
                        if (itemText.length() == 0) {
                            itemText = getString (R.string.listening_to,
                                StationLabels.getLabel (this, defaultLabelIndex));
                        }

                        shareIntent = new Intent (android.content.Intent.ACTION_SEND);
                        shareIntent.setType ("text/plain");
                        shareIntent.putExtra (android.content.Intent.EXTRA_TEXT, itemText);
                    }
                    else {
                        Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity (shareIntent);
                    return true;
                }
            }
            break;

        // Download and then play: a PLAY intent for the service is wrapped in a PendingIntent that
        // the cache service can fire when the download finishes.
        case 11:
            // Download, then play
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem (index);
                if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                    // PendingIntents that differ only in extras count as equal, so each one gets a
                    // fresh request code from IdGenerator to keep its own track index and title.
                    int requestCode = IdGenerator.next();
                    Playlist list = playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent ("com.renmelin.popularacudedicatii.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
                    playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio168762_PlaylistManager.getActionPrefix());
                    if (title != null && title.isEmpty() == false) {
                        playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.TITLE", title);
                    }
                    // The playlist load intent travels with the play request, so the service can
                    // reload this playlist's file when it acts on it.
                    Intent loadIntent = Radio168762_PlaylistManager.createLoadIntent (this, "Radio168762_playlist.json");
                    playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService (this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
                    // If the service PendingIntent can't be created, the user is told and the
                    // download is not started.
                    if (autoplayIntent == null) {
                        Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly. Otherwise the same request is sent
                    // to AudioCacheService as a DOWNLOAD intent with autoplay set.
                    if (cacheService != null) {
                        cacheService.download (trackItem.uri, false, true, autoplayIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent ("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra ("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra ("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                        downloadIntent.putExtra ("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService (downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            // Save for later
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem (index);
                // Only downloadable, non-live items can be queued for later.
                if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                    if (cacheService != null) {
                        cacheService.queueDownload (trackItem.uri);
                        return true;
                    }
                    final Intent downloadIntent = new Intent ("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra ("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra ("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                    startService (downloadIntent);
                    return true;
                }
            }
            break;

        case 13:
            // Cancel save
            if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem (index);
                if (trackItem != null) {
                    cacheService.cancelDownload (trackItem.uri);
                    return true;
                }
            }
            break;

        case 14:
        case 15:
            playTrackAt (index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop apply only when this row is the current track of the playlist the service
        // is playing. Auto-resume is turned off so the track stays paused or stopped.
        case 16:
            // Pause
            if (audioService != null && playlist != null
             && playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (index)) {
                audioService.playerType = 3;
                audioService.setAutoResume (false);

                Intent pauseIntent = new Intent (audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService (pauseIntent);
                return true;
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null
             && playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (index)) {
                audioService.playerType = 3;
                audioService.setAutoResume (false);

                Intent stopIntent = new Intent (audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService (stopIntent);
                return true;
            }
            break;

        // For the current track the playback itself is reset as well as the stored progress. For
        // any other row only the cache service's stored progress goes back to 0. The list is
        // redrawn in both cases.
        case 18:
            // Reset track progress
            if (audioService != null && playlist != null) {
                boolean needUpdate = false;
                if (playlist.isSameAs (audioService.getPlaylist()) && playlist.isCurrentIndex (index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume (false);
                    audioService.resetPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress (playlist.getItemUri (index), 0);
                    }
                    needUpdate = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress (playlist.getItemUri (index), 0);
                    needUpdate = true;
                }

                if (needUpdate == true) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes through the bound cache service when available, otherwise through a DELETE
        // intent to AudioCacheService.
        case 19:
            // Delete saved file
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem (index);
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile (trackItem.uri);
                    } else {
                        final Intent deleteIntent = new Intent (
                            "com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra ("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
                        startService (deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected (item);
        }
        // Every case that ends with break counts as handled and returns true.
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Radio168762_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    /**
     * Builds "radio_event": "Radio" lower-cased gives "radio", and "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    private final static String LIST_POSITION_PREF = "listIndex";
    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example in an empty list, so 0 is stored instead.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences p = getPreferences (0);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putInt (LIST_POSITION_PREF, listIndex);

                if (playlist != null) {
                    e.putString ("playerState",  playlist.playerState.name());
                    e.putInt ("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the position is on disk before the activity can
                // be stopped.
                e.commit();
            }
        }
    }
    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist. Most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs (audioService.getPlaylist());
        }
        return false;
    }
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Most callers check it
     * for null.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only when cacheConnection connects. Cache actions fall back to intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Radio168762.CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean configChanging;
    private int rotation = -1;
    /**
     * The playlist shown in the list. It can be replaced by manager broadcasts and by the
     * service's copy of the same list in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * seekBar and titleView are cleared in onStop and looked up again lazily.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheBinding queueTask;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * -1 until onCreate asks StationLabels for the default, which is then used when a share has no
     * track text.
     */
    int defaultLabelIndex = -1;
    private final static String PLAYLIST_FILENAME = "Radio168762_playlist.json";
    /**
     * Set on a fresh start that did not come from the notification. Cleared once an auto-play
     * decision has been made with the service connected.
     */
    private boolean autoPlayOnStart;
    /**
     * Decides whether the playlist goes through the manager and is saved in onStop, or is built
     * directly from resources.
     */
    private boolean playlistExpandable;

    private final static int TRACK_INFO_DIALOG        = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Distinct from the runtime permission request codes 1 to 3, so onActivityResult can tell the
     * settings screen's result apart.
     */
    private final static int REQUEST_MODIFY_PERMISSION = 50;

    /**
     * Non-null while info for this item is being fetched. Saved across recreation so the fetch can
     * restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear,
        trackShoutcast, trackDescription;
    boolean showingTrackInfo;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF gives white with alpha 0xDF, which is
     * 223 of 255.
     */
    private int textColor = Color.WHITE & 0xDFFFFFFF;
    private int tintColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string by the receivers.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * volatile so that a write from the StreamInfoTask error callback is seen by the main thread
     * when isNewUrl reads it.
     */
    volatile String lastFailedUrl;
    private int toolbarColor;

    private MenuItem refreshItem;
    /**
     * refreshing records a spinner request made before the menu item existed. refreshNeeded
     * decides whether the refresh item is kept.
     */
    private boolean refreshing, refreshNeeded;

    /**
     * -1 in either field means no sound request is waiting for a permission result.
     */
    private int pendingType = -1, pendingIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable (this, "material");
    }
    /**
     * Returning from the write-settings screen continues the pending sound request if the
     * permission was granted, and otherwise drops it.
     */
    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_MODIFY_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission (pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * The request codes are the menu types from setAsSoundWithPermission, mapped to sound types 1,
     * 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone (pendingIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, granted or not, including codes passed
        // to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }
    @Override
    protected void setContentView() {

        setContentView (R.layout.audio_main);
    }
    /**
     * -1 for attrColor means no colour is available and the controls bar keeps its background.
     * swatchColor may also be -1, which makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int attrColor, int swatchColor)
    {
        if (attrColor != -1) {
            toolbarColor = attrColor;

            LinearLayout ll = (LinearLayout) findViewById (R.id.music_controls);
            if (ll != null) ll.setBackgroundColor (toolbarColor);
        }
        applyToolbarColor (swatchColor);
    }

    /**
     * audioStarting covers the time between bindService and onServiceConnected. audioBound is true
     * while connected.
     */
    private boolean audioStarting = false;
    private boolean audioBound = false;

    /**
     * These flags decide which items onCreateContextMenu adds and which actions
     * onContextItemSelected accepts.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false, canShare = true;
    private boolean showShareItem = true;
    /**
     * Tracks the blinker's current phase, so each tick flips the time view to the opposite
     * visibility.
     */
    private boolean timeHidden = false;

    /** Makes the elapsed time blink while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer (new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time between visible and invisible. Whatever stops the blinker
            // must set the view visible again, as the receivers do.
            if (timeView != null) {
                if (timeHidden) {
                    timeView.setVisibility (View.VISIBLE);
                }
                else {
                    timeView.setVisibility (View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     *  Updates the seek bar and the elapsed time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run reposts itself one second later while the service is playing, so the loop
            // ends on its own at pause or stop. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress (seekPosition);
                        setTimeText (TimeFormatter.format (seekPosition));
                    }
                    else {
                        seekBar.setProgress (seekPosition);
                        setTimeText ("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed (progressRunnable, 1000 /* milliseconds */);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText (TimeFormatter.format (seekPosition));
                    }
                    else {
                        setTimeText ("0:00");
                    }
                    // Without a seek bar the loop is driven from the time view instead.
                    if (audioService.isPlaying() == true) {
                        timeView.postDelayed (progressRunnable, 1000 /* milliseconds */);
                    }
                }
            }
        }
    };

    /** Hands our playlist to the audio service and starts any pending auto-play. */
    private ServiceConnection audioConnection = new ServiceConnection () {
            // Stores the service, adopts its copy of this playlist or gives it ours, then makes
            // any pending auto-play decision.
            @Override
            public void onServiceConnected (ComponentName name, IBinder binder)
            {
                ServiceBinder b = (ServiceBinder) binder;
                audioService = (AudioService) b.serviceReference.get();
                audioBound = true;
                // If already playing, update the title and/or blink the paused time.
                updatePlaybackState();
                if (audioService != null && isPlayingPlaylist() == true) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start ();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist ();
                    // If the service holds a different non-empty playlist, neither list is
                    // replaced, and auto-play below can still start ours.
                    if (currPlaylist != null && currPlaylist.size () != 0) {
                        // Prefer the service's copy of the same playlist.
                        if (playlist.isSameAs (currPlaylist) == true) {
                            // The service's copy replaces ours so the screen shows the service's
                            // current index and state.
                            playlist = currPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume (false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist (currPlaylist);
                        }
                    }
                    else {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume (false);
                    }

                    // Auto-play is allowed when the service is stopped, or paused on another
                    // playlist. For example, a service paused on this list keeps its paused track.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs (audioService.getPlaylist()));
                    // A pending explicit track wins, and both auto-play flags are cleared so
                    // refreshPlaylistView won't play again.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) playTrackAt (autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }

                    if (autoPlayOnStart) {
                        if (canAutoPlay) playTrackAt (0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected (ComponentName name)
            {
                audioBound = false;
            }
        };

    /** Selects the cache files once the cache service is bound. */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            // The order matters: the shared cache file is selected first, and this playlist's
            // cache file is then merged into it.
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile ("audio_cache.dat");
            cacheService.loadAndMerge ("Radio168762_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the binding reference along with the flag keeps nothing tied to a
            // disconnected service.
            queueTask = null;
        }
    };
    private final Handler handler = new Handler();
    private int autoPlayTrack = -1;

    /**
     * -1 takes the text colour from the toolbar theme; any other value is used directly. The play,
     * pause and stop icons and the title and time texts are then tinted with it.
     */
    private void applyToolbarColor (int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeId));
            }
        }
        else {
            textColor = color;
        }
        tintColor = textColor;

        int popupThemeId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
        if (popupThemeId != 0) {
            tintColor = ThemeUtils.getTintColor (ThemeUtils.getThemedContext (this, popupThemeId), textColor);
        }

        ImageView iv = (ImageView) findViewById (R.id.play);
        if (iv != null) iv.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById (R.id.pause);
        if (iv != null) iv.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById (R.id.track_title);
        if (tv != null) tv.setTextColor (textColor);
        tv = (TextView) findViewById (R.id.time_current);
        if (tv != null) tv.setTextColor (textColor);

        iv = (ImageView) findViewById (R.id.stop);
        if (iv != null) iv.setColorFilter (textColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Sends the item to SetRingtoneService as a ringtone (1), notification sound (2) or alarm
     * sound (4), after checking external storage, the index, live streams and telephony. The
     * result arrives as a broadcast.
     */
    private void setAsRingtone (int index, int type)
    {
        String state = Environment.getExternalStorageState ();
        // Without mounted external storage, a toast names the sound type and nothing is sent.
        if (Environment.MEDIA_MOUNTED.equals (state) == false) {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
                    getSoundTypeName (type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex (index)) {
                item = playlist.getItem (index);
            }
            if (item != null) {
                // A live stream has no file to use as a sound, so it is refused.
                if (item.type.isLiveStream()) {
                    Toast.makeText (this, getString (R.string.unable_to_set_live_stream,
                            getSoundTypeName (type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony, only the ringtone can't be set.
                if (isPhone () == false && type == 1) {
                    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent (this, SetRingtoneService.class);
                ringtoneIntent.putExtra ("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra ("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
                startService (ringtoneIntent);
                return;
            }
            else {
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }
    /**
     * Looks up the time view lazily, because the cached reference can be cleared or still unset
     * when a broadcast arrives.
     */
    private void setTimeText (String text)
    {
        if (timeView == null) {
            timeView = (TextView) findViewById (R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText (text);
        }
    }

    private void setTrackTitle (String text)
    {
        // statusText is stored even when the title view is missing, so the text survives
        // recreation and can be shown later.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText (text);
        }
    }

    /** Starts playing the track at the given index. */
    private void playTrackAt (int i)
    {
        if (playlist != null) {
            // The index is set before the adapter is asked for the item, so the playlist keeps the
            // new index even if no item is found and nothing plays.
            playlist.setCurrentIndex (i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem (i) : null;

        if (item == null) return;

        // Without a connected service nothing is sent; the pending auto-play flags are handled in
        // onServiceConnected instead.
        if (audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoResume (false);

            Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", i);
            startService (playIntent);

            // Clearing titleView makes the next updatePlaybackState write the new track's title.
            titleView = null;

            if (audioBound == false) {
                audioStarting = true;
                // The PLAY intent doubles as the bind intent when the service is not yet bound.
                bindService (playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }
    private void updatePlayButtons (boolean isPlaying)
    {
        // The playing flag is ANDed with isPlayingPlaylist, so playback of another playlist shows
        // the play button here. Exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            if (isPlaying == true) {
                playButton.setVisibility (View.GONE);
            }
            else {
                playButton.setVisibility (View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }
    /**
     * Next and previous go to the service when it is playing this playlist, and otherwise move the
     * playlist's index locally. Pause and stop return at once, while the other buttons break out
     * of the switch.
     */
    @Override
    public void onClick (View v)
    {
        if (v == null) {
            return;
        }
        int buttonId = v.getId();
        switch (buttonId) {
        case R.id.next:
            if (isPlayingPlaylist() == true) {
                Intent nextIntent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
                startService (nextIntent);
            }
            else if (playlist != null) {
                playlist.advance (Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            break;

        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;

                // Plays the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra ("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                startService (playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                startService (pauseIntent);
            }
            return;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                startService (stopIntent);
            }
            return;

        case R.id.prev:
            if (isPlayingPlaylist() == true) {
                Intent prevIntent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
                startService (prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            break;

        case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved preference,
            // and shows a toast for the new mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode (shuffleMode, getString (R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode (shuffleMode, getString (R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Starts from the playlist's current mode, so each press moves to the next mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
            // back to OFF.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode (repeatMode, getString (R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode (repeatMode, getString (R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode (repeatMode, getString (R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            break;
        }
    }
    /**
     * True only for a non-null URL other than the last one whose stats request failed. A null URL
     * counts as not new.
     */
    private boolean isNewUrl (String url)
    {
        if (url != null && url.equals (lastFailedUrl) == false) {
            return true;
        }
        return false;
    }
    /**
     * Closes the progress dialog and shows the track info dialog.
     */
    private void showTrackInfo (final AudioItem item, final ListenerStats stats)
    {
        // The task and item are cleared at once, even off the main thread. The dialogs are
        // switched on the main thread through handler.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post (new Runnable () {
                @Override
                public void run()
                {
                    removeDialog (TRACK_INFO_PROGRESS_DIALOG);

                    setTrackInfo (item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog (TRACK_INFO_DIALOG);
                    isNewUrl (item.uri);
                }
            });
        }
    }
    /**
     * Fills the track* fields for the info dialog. With real stats the song title is added under
     * the item title and a stats block is built; otherwise only title and description remain.
     */
    private void setTrackInfo (AudioItem item, ListenerStats stats)
    {
        // The empty check compares against the ListenerStats.empty() object itself, so only that
        // exact object counts as empty.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty ("line.separator");

            String temp = stats.getSongTitle();
            if (temp.length() > 0) {
                // For example, item "Radio X" playing "Song" gives "Radio X", a blank line, then
                // "Song", using the platform line separator.
                trackTitle = item.title + separator + separator
                    + stats.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }

            // Five lines: online or offline (any non-zero status is online), current and unique
            // listeners, peak, maximum, and bitrate.
            trackShoutcast = getString (stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                + getString (R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
                + getString (R.string.metadata_peak_listeners, stats.peakListeners) + separator
                + getString (R.string.metadata_max_listeners, stats.maxListeners) + separator
                + getString (R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year belong to tag metadata, so they are blanked for stream info.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = item.description;
    }
    /**
     * Builds share text as the title plus any of album, artist and year in parentheses, then the
     * URI if it can be shared, all wrapped in listening_to. With no title the URI alone is used.
     */
    private String describeItem (AudioItem trackItem)
    {
        String itemText = "";

        if (trackItem != null) {
            String trackName = trackItem.title;

            if (trackName != null && trackName.length() > 0) {
                String albumName = trackItem.album;
                String artistName = trackItem.artist;
                String year = trackItem.year;

                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // For example, title "T" with album "A" and year "1999" but no artist gives "T (A,
                // 1999)". Artist alone gives "T (B)".
                if (haveAlbum || haveArtist || haveYear) {
                    trackName += " (";
                    if (haveAlbum) {
                        trackName += albumName;
                        if (haveArtist) {
                            trackName += ", ";
                            trackName += artistName;
                        }
                        if (haveYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    }
                    else if (haveArtist) {
                        trackName += artistName;
                        if (haveYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    }
                    else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                itemText = trackName;
                if (trackItem.hasShareableUri()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += trackItem.uri;
                }
            }
            else {
                String itemUrl = trackItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemText = trackItem.uri;
                }
            }
        }
        // Even for a null item or empty text the result is the listening_to string with an empty
        // argument.
        return getString (R.string.listening_to, itemText);
    }
    /**
     * The same listener serves both OK and Cancel and tells them apart by the button id. The
     * cancel listener covers back or outside touches.
     */
    private void showPermissionDialog (String message,
            DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
    {
        Dialog messageDlg = new AlertDialog.Builder (this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, okCancelListener)
                .setNegativeButton (android.R.string.cancel, okCancelListener)
                .setOnCancelListener (cancelListener)
                .create();

        messageDlg.show();
    }
    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite (this);
        }
        return true;
    }
    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result comes back to onActivityResult under REQUEST_MODIFY_PERMISSION.
     */
    private void requestWriteSettingsPermission (final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent modifyIntent = new Intent (
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                modifyIntent.setData (Uri.parse("package:com.renmelin.popularacudedicatii"));
                                startActivityForResult (modifyIntent, REQUEST_MODIFY_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }
    /**
     * Accepts only the sound types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName (int type)
    {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return getString (id);
    }
    /**
     * A device without a TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean isPhone()
    {
        TelephonyManager telMan = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences ("com.renmelin.popularacudedicatii.AudioActivity", 0);
    }
    /**
     * Enum.valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Taken from the saved preference, else the playlist, else the service, else SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else{
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be a different object, and saves it as the PLAYLIST_MODE preference so later loads reuse it.
     */
    private void setPlaylistMode (Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast (message);
        }
    }
    /**
     * Applies the repeat mode to the service and to this playlist, and saves it under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode (mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast (message);
        }
    }
    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast (String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show();
            }
        }
    }
    /** Gives the audio service the new playlist, keeping the current track where possible. */
    private void syncServicePlaylist (Playlist newList)
    {
        if (audioService != null && newList != null) {
            Playlist currPlaylist = audioService.getPlaylist ();
            if (currPlaylist != null) {
                Playlist.prepare();
                if (currPlaylist.matches ((Object) playlist) == false) {
                    if (currPlaylist.isSameAs (newList) == false) {
                        return;
                    }
                    // Keep the playback index; if the item there changed, look the
                    // current item up in the new playlist.
                    int prevIndex = currPlaylist.getCurrentIndex();
                    if (prevIndex == -1
                        || AudioItem.areSame (currPlaylist.getItem (prevIndex), audioService.getCurrentItem ()) == false){
                        AudioItem prevTrack = audioService.getCurrentItem ();
                        if (prevTrack != null) {
                            prevIndex = newList.indexOf (prevTrack);
                            if (prevIndex == -1) prevIndex = newList.indexOfUri (prevTrack.uri);
                        }
                        else prevIndex = -1;
                    }
                    if (newList.isValidIndex (prevIndex)) newList.setCurrentIndex (prevIndex);
                }
                // The service's state is copied so the new list's rows show the current play
                // state.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist (newList);
            audioService.playerType = 3;
        }
    }
    /**
     * False when there is no cache service or no file name. Otherwise it checks that the file
     * exists at the cache service's path for that name.
     */
    private boolean isCachedFileAvailable (String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File (cacheService.getCachePath (fileName)).exists();
    }
    /**
     * With no menu item yet, only refreshing is set, and onCreateOptionsMenu replays the spinner
     * once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView (refreshItem);
            refreshing = false;
        }
        else refreshing = true;
    }
    /**
     * refreshing is cleared even without a menu item, so a pending spinner request is dropped.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView (refreshItem);
        }
        refreshing = false;
    }
}
