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

public class Radio168733 extends AndromoActivity
                               implements View.OnClickListener,
                                          PlaylistAdapter.OnItemClickListener,
                                          PlaylistAdapter.ContextMenuListener
{
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    boolean trackInfoShowing;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int stationLabelId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int autoPlayTrack = -1;

    /**
     * Runs after binding to the audio service and reconciles the service's playlist with the one
     * this screen holds before any auto-play happens.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg1, IBinder arg2)
        {
            // The binder carries a reference to the service rather than the service itself; the
            // lookup may yield null, and every later use checks for that.
            audioService = (AudioService)((ServiceBinder)arg2).serviceReference.get();
            audioServiceBound = true;
            syncPlaybackUi();
            if((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if((playlist != null) && (audioService != null)) {
                Playlist v1 = audioService.getPlaylist();
                // A service with a non-empty playlist is adopted only if it is the same playlist,
                // so the screen shows the live playback position; a different playlist in the
                // service is left untouched.
                if((v1 != null) && (v1.size() != 0)) {
                    // Taking the service's instance keeps one shared object, so index changes made
                    // by the service show in this list.
                    if(playlist.isSameAs(v1)) {
                        playlist = v1;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter v0 = (PlaylistAdapter)recyclerView.getAdapter();
                        if(v0 != null) {
                            v0.setPlaylist(v1);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced with this screen's playlist
                    // so play commands have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over auto-play of the first
                // track, and both flags are cleared so neither fires again on a later rebind.
                // Auto-play only starts when nothing is playing, or when playback is paused on a
                // different playlist, so an ongoing session is never interrupted.
                boolean v2 = (audioService.isStopped()) || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(v2) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if(autoPlayFirstTrack) {
                    if(v2) {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg2)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Toggles the elapsed-time label between visible (0) and invisible (4) so it blinks while
     * playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if(timeCurrentView != null) {
                int v1 = blinkVisible ? 0 : 4;
                timeCurrentView.setVisibility(v1);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and elapsed time once a second, and reposts itself only while the service
     * reports it is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int v0 = audioService.getPosition();
                    // A position of -1 means no position is known; the bar still receives -1 but
                    // the text shows "0:00".
                    if(v0 != -1) {
                        seekBar.setProgress(v0);
                        setElapsedText(TimeFormatter.format(v0));
                    }
                    else {
                        seekBar.setProgress(v0);
                        setElapsedText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int v0_1 = audioService.getPosition();
                if(v0_1 != -1) {
                    setElapsedText(TimeFormatter.format(v0_1));
                }
                else {
                    setElapsedText("0:00");
                }

                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track as "Title (Artist, Album, Year)" with only the non-empty
     * parts, plus the URI for remote items.
     */
    private String describeTrack(AudioItem arg9)
    {
        String v0 = "";
        if(arg9 != null) {
            String v1 = arg9.title;
            if((v1 != null) && (v1.length() > 0)) {
                String v2 = arg9.artist;
                String v3 = arg9.album;
                String v4 = arg9.year;
                int v5 = (v2 != null) && (v2.length() > 0) ? 1 : 0;
                int v6 = (v3 != null) && (v3.length() > 0) ? 1 : 0;
                int v7 = (v4 != null) && (v4.length() > 0) ? 1 : 0;
                if(v5 != 0 || v6 != 0 || v7 != 0) {
                    String v1_1 = v1 + " (";
                    if(v5 != 0) {
                        v1_1 = v1_1 + v2;
                        if(v6 != 0) {
                            v1_1 = v1_1 + ", " + v3;
                        }

                        if(v7 != 0) {
                            v1_1 = v1_1 + ", " + v4;
                        }
                    }
                    else if(v6 == 0) {
                        if(v7 != 0) {
                            v1_1 = v1_1 + v4;
                        }
                    }
                    else {
                        v1_1 = v1_1 + v3;
                        if(v7 != 0) {
                            v1_1 = v1_1 + ", " + v4;
                        }
                    }

                    v1 = v1_1 + ")";
                }

                if(arg9.hasShareableUri()) {
                    v0 = (v1.length() > 0 ? v1 + " " : v1) + arg9.uri;
                }
                else {
                    v0 = v1;
                }
            }
            else {
                v1 = arg9.uri;
                if((v1 != null) && (v1.length() > 0)) {
                    v0 = arg9.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, v0);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; a saved copy older than
     * the given age in milliseconds is not used.
     */
    private void startPlaylistLoad(long arg6)
    {
        Intent v0 = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.LOAD", null, this, Radio168733_PlaylistManager.class);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", arg6);
        this.startService(v0);
    }

    /**
     * The task and item are cleared before posting, so a rotation after this point does not
     * restart the lookup; the progress dialog (3) is swapped for the info dialog (2) on the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        this.resetTrackInfoViews();
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    updateTrackInfoButtons();
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: the task is done and no item waits for its track info, so a rotation from
     * here on does not restart it.
     */
    void resetTrackInfoViews()
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Fills the track-info view from the trackInfo fields once dialog 2 has made it, each section
     * hidden (8) when empty.
     */
    void refreshTrackInfoViews()
    {
        if(this.trackInfoView != null) {
            TextView v0_3 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(v0_3 != null) {
                v0_3.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View v0_4 = this.trackInfoView.findViewById(R.id.artist_heading);
            View v1 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView v2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if(v0_4 != null) {
                    v0_4.setVisibility(0);
                }

                if(v1 != null) {
                    v1.setVisibility(0);
                }

                if(v2 != null) {
                    v2.setText(this.trackInfoArtist);
                    v2.setVisibility(0);
                }
            }
            else {
                if(v0_4 != null) {
                    v0_4.setVisibility(8);
                }

                if(v1 != null) {
                    v1.setVisibility(8);
                }

                if(v2 != null) {
                    v2.setVisibility(8);
                }
            }

            View v0_5 = this.trackInfoView.findViewById(R.id.album_heading);
            View v1_1 = this.trackInfoView.findViewById(R.id.album_line);
            TextView v2_1 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if(v0_5 != null) {
                    v0_5.setVisibility(0);
                }

                if(v1_1 != null) {
                    v1_1.setVisibility(0);
                }

                if(v2_1 != null) {
                    v2_1.setText(this.trackInfoAlbum);
                    v2_1.setVisibility(0);
                }
            }
            else {
                if(v0_5 != null) {
                    v0_5.setVisibility(8);
                }

                if(v1_1 != null) {
                    v1_1.setVisibility(8);
                }

                if(v2_1 != null) {
                    v2_1.setVisibility(8);
                }
            }

            View v0_6 = this.trackInfoView.findViewById(R.id.year_heading);
            View v1_2 = this.trackInfoView.findViewById(R.id.year_line);
            TextView v2_2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if(v0_6 != null) {
                    v0_6.setVisibility(0);
                }

                if(v1_2 != null) {
                    v1_2.setVisibility(0);
                }

                if(v2_2 != null) {
                    v2_2.setText(this.trackInfoYear);
                    v2_2.setVisibility(0);
                }
            }
            else {
                if(v0_6 != null) {
                    v0_6.setVisibility(8);
                }

                if(v1_2 != null) {
                    v1_2.setVisibility(8);
                }

                if(v2_2 != null) {
                    v2_2.setVisibility(8);
                }
            }

            View v0_7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View v1_3 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView v2_3 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if(v0_7 != null) {
                    v0_7.setVisibility(0);
                }

                if(v1_3 != null) {
                    v1_3.setVisibility(0);
                }

                if(v2_3 != null) {
                    v2_3.setText(this.trackInfoShoutcast);
                    v2_3.setVisibility(0);
                }
            }
            else {
                if(v0_7 != null) {
                    v0_7.setVisibility(8);
                }

                if(v1_3 != null) {
                    v1_3.setVisibility(8);
                }

                if(v2_3 != null) {
                    v2_3.setVisibility(8);
                }
            }

            View v0_8 = this.trackInfoView.findViewById(R.id.description_heading);
            View v1_4 = this.trackInfoView.findViewById(R.id.description_line);
            TextView v2_4 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if(v0_8 != null) {
                    v0_8.setVisibility(0);
                }

                if(v1_4 != null) {
                    v1_4.setVisibility(0);
                }

                if(v2_4 != null) {
                    v2_4.setText(this.trackInfoDescription);
                    v2_4.setVisibility(0);
                    final ScrollView v0_9 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(v0_9 != null) {
                        // Scrolling is posted so it runs after layout, restoring the position
                        // saved across rotation.
                        v0_9.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                v0_9.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(v0_8 != null) {
                    v0_8.setVisibility(8);
                }

                if(v1_4 != null) {
                    v1_4.setVisibility(8);
                }

                if(v2_4 != null) {
                    v2_4.setVisibility(8);
                }
            }
        }
    }

    /**
     * Readies dialog 2 before it shows: it opens at the top of its page.
     */
    void updateTrackInfoButtons()
    {
        this.trackInfoScrollY = 0;
    }

    private void setShuffleMode(Playlist.ShuffleMode arg3, String arg4)
    {
        if(this.playlist != null) {
            this.playlist.shuffleMode = arg3;
        }

        Playlist v0 = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(v0 != null) {
            v0.shuffleMode = arg3;
        }

        SharedPreferences v1 = this.getPreferences2();
        if(v1 != null) {
            SharedPreferences.Editor v2 = v1.edit();
            if(v2 != null) {
                v2.putString("PLAYLIST_MODE", arg3.name());
                v2.commit();
            }
        }

        if((arg4 != null) && (arg4.length() > 0)) {
            this.showToast(arg4);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode arg3, String arg4)
    {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(arg3);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = arg3;
        }

        SharedPreferences v1 = this.getPreferences2();
        if(v1 != null) {
            SharedPreferences.Editor v2 = v1.edit();
            if(v2 != null) {
                v2.putString("REPEAT_MODE", arg3.name());
                v2.commit();
            }
        }

        if((arg4 != null) && (arg4.length() > 0)) {
            this.showToast(arg4);
        }
    }

    /**
     * Fills the track-info fields from the item and, when real listener stats exist, adds a
     * multi-line stream summary; artist, album and year are always blanked here.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats)
    {
        String v2;
        // The empty-stats value is compared by identity, so only the shared empty instance counts
        // as having no stats.
        if((stats != null) && (stats != ListenerStats.empty())) {
            String v0 = System.getProperty("line.separator");
            // A non-empty stream song title is added below the item title after a blank line.
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + v0 + v0 + stats.getSongTitle() : item.title;
            StringBuilder v1_1 = new StringBuilder();
            // A non-zero status is shown as online.
            int v5 = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            v1_1.append(this.getString(v5));
            v1_1.append(v0);
            v1_1.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)));
            v1_1.append(v0);
            v1_1.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)));
            v1_1.append(v0);
            v1_1.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)));
            v1_1.append(v0);
            v1_1.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)));
            v2 = v1_1.toString();
        }
        else {
            this.trackInfoTitle = item.title;
            v2 = "";
        }

        this.trackInfoShoutcast = v2;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows pause and hides play only when playback is active and the service plays this screen's
     * playlist; visibility 8 is gone and 0 is visible.
     */
    private void updatePlayPauseButtons(boolean arg3)
    {
        int v0 = (arg3) && (this.isCurrentPlaylistPlaying()) ? 1 : 0;
        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            if(v0 != 0) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }

        if(this.pauseButton != null) {
            if(v0 != 0) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * A stream URI counts as new when it differs from the last one remembered; null never counts.
     */
    private boolean isNewTrackHtml(String arg4)
    {
        return arg4 != null && !arg4.equals(this.lastBadHtml);
    }

    // Brings the service's playlist in line with a freshly loaded one and keeps the current track
    private void syncServicePlaylist(Playlist loaded)
    {
        if(this.audioService != null && loaded != null) {
            Playlist v0 = this.audioService.getPlaylist();
            if(v0 != null) {
                Playlist.prepare();
                if(!v0.matches((Object)this.playlist)) {
                    // If the service plays some other playlist entirely, it is left alone and the
                    // loaded one is not pushed.
                    if(!v0.isSameAs(loaded)) {
                        return;
                    }

                    int v3 = v0.getCurrentIndex();
                    // When the service's stored index is unset or points at a different item than
                    // the one actually playing, the item is searched in the loaded list first by
                    // identity and then by URI.
                    if(v3 == -1 || !AudioItem.areSame(v0.getItem(v3), this.audioService.getCurrentItem())) {
                        AudioItem v4 = this.audioService.getCurrentItem();
                        if(v4 != null) {
                            v3 = loaded.indexOf(v4);
                            if(v3 == -1) {
                                v3 = loaded.indexOfUri(v4.uri);
                            }
                        }
                        else {
                            v3 = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the loaded playlist's own
                    // current index unchanged.
                    if(loaded.isValidIndex(v3)) {
                        loaded.setCurrentIndex(v3);
                    }
                }

                // The loaded playlist takes over the service's player state so the list row for
                // the current track stays marked.
                loaded.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One toast is reused so fast taps replace the message instead of queueing several.
     */
    private void showToast(String arg4)
    {
        if((arg4 != null) && (arg4.length() > 0)) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(arg4);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means use the toolbar theme's control colour; if the theme gives none, the
     * previous colour stays.
     */
    private void applyColorScheme(int arg1)
    {
        if(arg1 == -1) {
            int v0 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(v0 != 0) {
                arg1 = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, v0));
                this.controlColor = arg1;
            }
        }
        else {
            this.controlColor = arg1;
        }

        // The secondary colour falls back to the control colour unless the toolbar theme defines
        // one.
        this.secondaryControlColor = this.controlColor;
        int v0 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(v0 != 0) {
            this.secondaryControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, v0), this.controlColor);
        }

        ImageView v0_1 = (ImageView)this.findViewById(R.id.play);
        if(v0_1 != null) {
            v0_1.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        v0_1 = (ImageView)this.findViewById(R.id.pause);
        if(v0_1 != null) {
            v0_1.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v0_2 = (TextView)this.findViewById(R.id.track_title);
        if(v0_2 != null) {
            v0_2.setTextColor(this.controlColor);
        }

        v0_2 = (TextView)this.findViewById(R.id.time_current);
        if(v0_2 != null) {
            v0_2.setTextColor(this.controlColor);
        }

        v0_1 = (ImageView)this.findViewById(R.id.stop);
        if(v0_1 != null) {
            v0_1.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setElapsedText(String arg2)
    {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView)this.findViewById(R.id.time_current));
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(arg2);
        }
    }

    /**
     * Selects the track in both this playlist and the service, starts playback with the index, and
     * binds if not yet bound so the UI can follow.
     */
    private void playTrackAt(int arg4)
    {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(arg4);
        }

        PlaylistAdapter v1 = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The track is read from the adapter, so an index the adapter cannot resolve plays
        // nothing.
        AudioItem v1_1 = v1 != null ? (AudioItem)v1.getItem(arg4) : null;
        if((v1_1 != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent v1_2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            v1_2.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", arg4);
            this.startService(v1_2);
            // Clearing the cached title view makes syncPlaybackUi write the new now-playing text.
            this.trackTitleView = null;
            if(this.audioServiceBound) {
                this.syncPlaybackUi();
            }
            else {
                this.audioServiceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; the binding flag stops onStart from binding a second
                // time.
                this.bindService(v1_2, this.audioServiceConnection, 1);
            }
        }
    }

    private void setTrackTitle(String arg2)
    {
        this.statusText = arg2;
        if(this.trackTitleView == null) {
            this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(arg2);
        }
    }

    /**
     * Builds the playlist from bundled resources on the main side, hands it to the manager and
     * asks the service to expand and save it, showing the refresh spinner meanwhile.
     */
    private void expandPlaylist()
    {
        Intent v0 = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168733_PlaylistManager.class);
        Playlist.PlaylistExpander v1 = new Playlist.PlaylistExpander(this);
        v1.path = "Radio168733/radio_playlist_594675_389039_168733";
        v1.expandMode = Playlist.ExpandMode.AUTOMATIC;
        v1.shuffleMode = this.getShuffleMode();
        v1.repeatMode = Playlist.RepeatMode.OFF;
        v1.ownerClassName = this.getClass().getName();
        Radio168733_PlaylistManager.setCurrentPlaylist(v1.build());
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168733_track_files);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168733_track_titles);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168733_track_descriptions);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168733_track_types);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(v0);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then performs any pending auto-play once.
     */
    private void refreshList()
    {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168733));
        }
        else {
            PlaylistAdapter v0 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(v0 != null) {
                v0.setPlaylist(this.playlist);
            }
        }

        SharedPreferences v0_1 = this.getPreferences(0);
        if(v0_1 != null) {
            int v1 = v0_1.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(v1);
            }
        }

        if((this.playlist != null) && (this.audioService != null)) {
            if(this.autoPlayTrack >= 0) {
                boolean v0_2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play only starts when nothing is playing, or when playback is paused on a
                // different playlist, so an ongoing session is never interrupted.
                if((this.audioService.isStopped()) || (this.audioService.isPaused() && !v0_2)) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayFirstTrack) {
                    return;
                }

                boolean v0_3 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if((this.audioService.isStopped()) || (this.audioService.isPaused() && !v0_3)) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Preferences shared by audio screens under a fixed name, unlike getPreferences(0) which is
     * private to this activity.
     */
    private SharedPreferences getPreferences2()
    {
        return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        String v1 = this.getPreferences2().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode v0 = v1 != null ? Playlist.ShuffleMode.valueOf(v1) : null;
        if(v0 == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            v0 = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return v0;
    }

    /**
     * Saves the first fully visible row, with -1 (nothing fully visible) stored as 0, plus player
     * state and current track when a playlist exists.
     */
    private void savePlaybackState()
    {
        if(this.layoutManager != null) {
            int v1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(v1 == -1) {
                v1 = 0;
            }

            SharedPreferences v0 = this.getPreferences(0);
            if(v0 != null) {
                SharedPreferences.Editor v0_1 = v0.edit();
                if(v0_1 != null) {
                    v0_1.putInt("listIndex", v1);
                    if(this.playlist != null) {
                        v0_1.putString("playerState", this.playlist.playerState.name());
                        v0_1.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    v0_1.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as this screen's, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private void stopBlinking()
    {
        if(this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * If the menu item does not exist yet, the spinner request is remembered and replayed in
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        boolean v0 = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            v0 = false;
        }

        this.startProgressWhenActionReady = v0;
    }

    private void resetProgress()
    {
        if(this.seekBar == null) {
            this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setElapsedText("0:00");
    }

    private void hideRefreshItem()
    {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Updates title, elapsed time and buttons only when the service plays this screen's playlist,
     * and restarts the once-a-second updater while playing.
     */
    private void syncPlaybackUi()
    {
        if((this.audioService != null) && (this.isCurrentPlaylistPlaying())) {
            if(this.audioService.hasTrack()) {
                // The title is set only when no title view is cached, which happens after track
                // changes and onStop.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int v0 = this.audioService.getPosition();
                String v0_1 = v0 != -1 ? TimeFormatter.format(v0) : "0:00";
                this.setElapsedText(v0_1);
                if((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setElapsedText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager statically before the save intent is sent, so the
     * service finds it when the intent runs.
     */
    private void savePlaylistState()
    {
        Intent v0 = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.SAVE", null, this, Radio168733_PlaylistManager.class);
        v0.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        Radio168733_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(v0);
    }

    private void startBlinking()
    {
        if(this.blinkController != null) {
            this.blinkController.start();
        }
    }

    @Override
    public final void onItemClick(int arg3)
    {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if(arg3 < 0) {
            return;
        }

        this.playTrackAt(arg3);
    }

    /**
     * Menu groups 4 and 6 carry the action, and the item id carries the track index read back in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu arg3, int arg4)
    {
        if((this.playlist != null) && (this.playlist.isValidIndex(arg4))) {
            AudioItem v0 = this.playlist.getItem(arg4);
            if(v0 != null) {
                arg3.setHeaderTitle(v0.title);
                arg3.add(6, arg4, 0, R.string.audio_context_menu_track_info);
            }
            else {
                arg3.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.shareEnabled) {
                arg3.add(4, arg4, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio168733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return Radio168733.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onClick(View arg7)
    {
        if(arg7 != null) {
            int v0 = arg7.getId();
            // Play sends this playlist to the service and starts from its current index, or 0 when
            // there is no playlist.
            if(v0 == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent v0_1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int v1 = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    v0_1.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", v1);
                    v0_1.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    this.startService(v0_1);
                }
            }
            else if(v0 == R.id.pause) {
                if(this.audioService != null) {
                    Intent v1_1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(v1_1);
                }
            }
            else if(v0 == R.id.stop) {
                if(this.audioService != null) {
                    Intent v1_2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(v1_2);
                }
            }
            else if(v0 == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise the local selection moves and the list is redrawn.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent v1_3 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(v1_3);
                }
                else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter v0_3 = this.recyclerView.getAdapter();
                    if(v0_3 != null) {
                        v0_3.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(v0 == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent v1_4 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(v1_4);
                }
                else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter v0_4 = this.recyclerView.getAdapter();
                    if(v0_4 != null) {
                        v0_4.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(v0 == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(v0 == R.id.indicator_repeat) {
                Playlist.RepeatMode v0_5 = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(v0_5) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Item id is the track index (-1 means none); group id selects the action: 4 share, 6 track
     * info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem arg11)
    {
        int v0 = arg11.getItemId();
        if(v0 != -1) {
            int v2 = arg11.getGroupId();
            if(v2 != 6) {
                Intent v4 = null;
                switch(v2) {
                    case 4: {
                        if(this.shareEnabled) {
                            if(this.playlist != null) {
                                AudioItem v5 = this.playlist.getItem(v0);
                                if(v5 != null) {
                                    String v6 = this.describeTrack(v5);
                                    // An empty description falls back to the station name.
                                    if(v6.length() == 0) {
                                        v6 = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationLabelId));
                                    }

                                    v4 = new Intent("android.intent.action.SEND");
                                    v4.setType("text/plain");
                                    v4.putExtra("android.intent.extra.TEXT", v6);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if(v4 != null) {
                                this.startActivity(v4);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(arg11);
                    }
                }
            }
            else if(this.playlist != null) {
                AudioItem v2_1 = this.playlist.getItem(v0);
                if(v2_1 != null) {
                    v2_1.type.isLiveStream();
                    this.trackInfoItem = v2_1;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(arg11);
    }

    @Override
    public void onCreate(Bundle arg5)
    {
        super.onCreate(arg5);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio168733_activity_title);
        ViewStub v0 = (ViewStub)this.findViewById(R.id.music_controls);
        if(v0 != null) {
            v0.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 keeps the id of the inflated layout's root instead of replacing
            // it with the stub's id.
            v0.setInflatedId(-1);
            if(v0.inflate() == null) {
                v0.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = ((ImageButton)this.findViewById(R.id.stop));
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
        // Fixed size is declared because row content changes never resize the recycler itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station label id is looked up only once; a value already set is kept.
        if(this.stationLabelId == -1) {
            this.stationLabelId = StationLabels.getDefaultId(this);
        }

        boolean v1;
        if(arg5 != null) {
            v1 = arg5.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = v1;
            // A restored track-info item counts as a dialog being shown, which later forces an
            // immediate playlist reload.
            this.lastBadHtml = arg5.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)arg5.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                v1 = true;
            }

            this.trackInfoTitle = arg5.getString("TrackInfoTitle");
            this.trackInfoAlbum = arg5.getString("TrackInfoAlbum");
            this.trackInfoArtist = arg5.getString("TrackInfoArtist");
            this.trackInfoYear = arg5.getString("TrackInfoYear");
            this.trackInfoShoutcast = arg5.getString("TrackInfoShoutcast");
            this.trackInfoDescription = arg5.getString("TrackInfoDescription");
            this.trackInfoScrollY = arg5.getInt("TrackInfoScrollY", 0);
            this.statusText = arg5.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = arg5.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = arg5.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = arg5.getBoolean("PlaylistIsExpandable");
        }
        else {
            v1 = false;
        }

        Intent v2_1 = this.getIntent();
        boolean v0_1;
        if(v2_1 != null) {
            this.autoPlayTrack = arg5 == null ? v2_1.getIntExtra("AutoPlayTrack", -1) : -1;
            v0_1 = v2_1.getBooleanExtra("fromNotification", false);
        }
        else {
            v0_1 = false;
        }

        // Auto-play of the first track is armed only on a fresh launch, never after a rotation or
        // restore and never when the activity was opened from the playback notification, so
        // returning to the screen does not restart audio.
        this.autoPlayFirstTrack = (arg5 == null) && (!v0_1);

        // While the playlist manager is already loading, no second load is started; only the
        // expandable flags are recomputed on a fresh create and the refresh spinner is resumed if
        // expansion is running.
        if(!Radio168733_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168733_track_types, R.array.Radio168733_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A restored dialog state forces a max age of zero so the playlist is reloaded at
                // once; otherwise a saved playlist up to 86400000 ms (24 hours) old is accepted.
                long v2_2 = (!this.trackInfoShowing) && (!v1) ? 86400000L : 0L;
                this.startPlaylistLoad(v2_2);
            }
            else {
                // A non-expandable playlist is built directly from the resource arrays on the main
                // thread and shown at once, with no round trip through the playlist manager
                // service.
                Playlist.PlaylistExpander v1_1 = new Playlist.PlaylistExpander(this);
                v1_1.path = "Radio168733/radio_playlist_594675_389039_168733";
                Playlist.PlaylistExpander v2_3 = v1_1.fromResources(this, R.array.Radio168733_track_files, R.array.Radio168733_track_titles, R.array.Radio168733_track_descriptions, R.array.Radio168733_track_types);
                v2_3.expandMode = Playlist.ExpandMode.AUTOMATIC;
                v2_3.shuffleMode = this.getShuffleMode();
                v2_3.repeatMode = Playlist.RepeatMode.OFF;
                v2_3.ownerClassName = this.getClass().getName();
                this.playlist = v2_3.build();
                this.refreshList();
            }
        }
        else {
            if(arg5 == null) {
                // Both flags take the same value here, so the refresh action appears exactly when
                // the playlist can be expanded.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168733_track_types, R.array.Radio168733_track_files);
            }

            if(Radio168733_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys control playback volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        this.applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the cancelable progress shown while it loads.
     */
    @Override
    protected Dialog onCreateDialog(int arg7)
    {
        switch(arg7) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg2, int arg3)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg2)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog v0 = new ProgressDialog(this);
                v0.setMessage(this.getString(R.string.getting_track_info));
                v0.setIndeterminate(true);
                v0.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg3)
                    {
                        // Cancelling the progress dialog abandons the lookup so its result is
                        // never shown.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return v0;
            }
            default: {
                return super.onCreateDialog(arg7);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu arg3)
    {
        MenuInflater v0 = this.getMenuInflater();
        v0.inflate(R.menu.radio_list_options_menu, arg3);
        if(this.shareActionEnabled) {
            MenuItem v1 = arg3.findItem(R.id.share);
            if(v1 != null) {
                v1.setShowAsAction(2);
                if(v1 != null) {
                    v1.setShowAsAction(2);
                    v1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            arg3.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = arg3.findItem(R.id.refresh);
            if(this.startProgressWhenActionReady) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            arg3.removeItem(R.id.refresh);
        }

        // The false argument is passed to the base menu setup as given; refresh and share items
        // are already adjusted above.
        return super.onCreateOptionsMenu(v0, arg3, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled and references dropped so no late result reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        if(this.blinkController != null) {
            this.blinkController.stop();
        }

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem arg8)
    {
        Playlist.ShuffleMode v0_5;
        Playlist.RepeatMode v0_6;
        int v5;
        switch(arg8.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                v5 = 1;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                v5 = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    v0_6 = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(v0_6, null);
                    v5 = 1;
                    break;
                }
                v5 = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    v0_6 = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(v0_6, null);
                    v5 = 1;
                    break;
                }
                v5 = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    v0_6 = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(v0_6, null);
                    v5 = 1;
                    break;
                }
                v5 = 0;
                break;
            }
            case R.id.share: {
                String v0_7 = "";
                if((this.audioService != null) && (this.audioService.hasTrack())) {
                    String v1_1 = this.audioService.getNowPlayingText();
                    // The service's placeholder "no track" text is never shared.
                    if((v1_1 != null) && (v1_1.length() > 0) && !v1_1.equals(this.getString(R.string.no_track))) {
                        v0_7 = this.getString(R.string.listening_to, v1_1);
                    }

                    AudioItem v1_2 = this.audioService.getCurrentItem();
                    if((v1_2 != null) && (v1_2.hasShareableUri())) {
                        if(v0_7.length() > 0) {
                            v0_7 += " ";
                        }

                        v0_7 += v1_2.uri;
                    }
                }
                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    v0_7 = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(v0_7.length() == 0) {
                    v0_7 = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationLabelId));
                }

                Intent v1_3 = new Intent("android.intent.action.SEND");
                v1_3.setType("text/plain");
                v1_3.putExtra("android.intent.extra.TEXT", v0_7);
                this.startActivity(v1_3);
                v5 = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                v0_5 = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(v0_5, null);
                v5 = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                v0_5 = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(v0_5, null);
                v5 = 0;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent v2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(v2);
                }
                v5 = 1;
                break;
            }
            default: {
                v5 = 0;
                break;
            }
        }

        if(v5 == 0) {
            return super.onOptionsItemSelected(arg8);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
    }

    /**
     * Dialog 2 is filled from the saved fields, each section hidden (8) when empty; dialog 3
     * starts the right metadata lookup for the stored item.
     */
    @Override
    protected void onPrepareDialog(int arg4, Dialog arg5)
    {
        super.onPrepareDialog(arg4, arg5);
        if(arg4 == 2) {
            if(this.trackInfoShowing) {
                this.refreshTrackInfoViews();
            }
        }
        else if(arg4 == 3) {
            final AudioItem v0 = this.trackInfoItem;
            if(v0 != null) {
                // A live stream is queried only when its URI differs from the last one remembered;
                // otherwise it is shown with empty stats.
                if(v0.type.isLiveStream()) {
                    if(this.isNewTrackHtml(v0.uri)) {
                        this.trackInfoItem = v0;
                        Radio168733$15 v4 = new Radio168733$15(this, v0);
                        StreamInfoTask v1 = new StreamInfoTask(v4);
                        this.trackInfoTask = v1;
                        v1.execute(new String[]{v0.uri});
                        return;
                    }

                    this.showTrackInfo(v0, ListenerStats.empty());
                    return;
                }

                this.trackInfoItem = v0;
                Radio168733$16 v4_1 = new Radio168733$16(this, v0);
                if(v0.isAsset()) {
                    AssetMetadataTask v1 = new AssetMetadataTask(v4_1);
                    this.trackInfoTask = v1;
                    try {
                        String v2_1 = v0.uri;
                        String v3 = this.playlist != null ? this.playlist.folder : null;
                        // Asset tracks live under the playlist's audio folder when one is set,
                        // e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
                        String v2_2 = (v3 != null) && !"".equals(v3) ? v3 + "/" + v2_1 : v2_1;
                        v1.execute(new AssetFileDescriptor[]{this.getAssets().openFd(v2_2)});
                        return;
                    }
                    catch(IOException v0_2) {
                        v0_2.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio168733$17(this, v0));
                        }
                        return;
                    }
                }

                StreamMetadataTask v1_1 = new StreamMetadataTask(v4_1);
                this.trackInfoTask = v1_1;
                v1_1.execute(new String[]{v0.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed rather than left spinning,
            // and a toast says that no track info came.
            if(this.handler != null) {
                this.handler.post(new Radio168733$18(this));
            }
        }
    }

    /**
     * Coming back to the screen reloads an expandable playlist: an expanded one is expanded again,
     * a saved one is loaded if under 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus v0 = Radio168733_PlaylistManager.getStatus(this);
            if(v0 == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(v0 == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle arg2)
    {
        super.onSaveInstanceState(arg2);
        // An unfinished lookup is saved so onCreate can restart it after rotation.
        if(this.trackInfoItem != null) {
            arg2.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        arg2.putString("LastBad7Html", this.lastBadHtml);
        arg2.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if((this.trackInfoShowing) && (this.trackInfoView != null)) {
            View v0 = this.trackInfoView.findViewById(R.id.scrollview);
            if(v0 != null) {
                this.trackInfoScrollY = v0.getScrollY();
                arg2.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        arg2.putString("TrackInfoTitle", this.trackInfoTitle);
        arg2.putString("TrackInfoAlbum", this.trackInfoAlbum);
        arg2.putString("TrackInfoArtist", this.trackInfoArtist);
        arg2.putString("TrackInfoYear", this.trackInfoYear);
        arg2.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        arg2.putString("TrackInfoDescription", this.trackInfoDescription);
        arg2.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        arg2.putBoolean("NeedRefreshAction", this.needRefreshAction);
        arg2.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        arg2.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service and registers the two local receivers once each; all are undone
     * in onStop to match.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent v0 = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            v0.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.bindService(v0, this.audioServiceConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter v0_1 = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            v0_1.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            v0_1.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            v0_1.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            v0_1.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            v0_1.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, v0_1);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter v0_3 = new IntentFilter("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            v0_3.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            v0_3.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            v0_3.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            v0_3.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.ERROR");
            v0_3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, v0_3);
            }
        }

        this.syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, and releases bindings and
     * receivers registered in onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if((this.playlistIsExpandable) && (!Radio168733_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylistState();
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up afresh when the screen returns.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * -1 means no swatch colour; the control colour is then taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int arg4, int arg5)
    {
        if(arg4 != -1) {
            this.controlsBackgroundColor = arg4;
            LinearLayout v0 = (LinearLayout)this.findViewById(R.id.music_controls);
            if(v0 != null) {
                v0.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyColorScheme(arg5);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Takes over the playlist produced by the manager; a service that had no playlist or the same
     * one gets the new instance so both stay in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg7, Intent arg8)
        {
            String v7 = arg8.getAction();
            boolean v3 = false;
            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(v7)) {
                // Decided before the playlist field is replaced, since the comparison needs the
                // old playlist.
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    v3 = true;
                }

                Playlist.RepeatMode v0 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode v1 = getShuffleMode();
                Playlist v2 = Radio168733_PlaylistManager.getCurrentPlaylist();
                if(v2 != null) {
                    playlist = v2;
                    playlist.repeatMode = v0;
                    playlist.shuffleMode = v1;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    if(v3) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(v7)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(v7)) {
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    v3 = true;
                }

                Playlist.RepeatMode v0_2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode v1_2 = getShuffleMode();
                Playlist v2_1 = Radio168733_PlaylistManager.getCurrentPlaylist();
                if(v2_1 != null) {
                    playlist = v2_1;
                    playlist.repeatMode = v0_2;
                    playlist.shuffleMode = v1_2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(v3) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
                return;
            }

            if(!"com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(v7)
                    && "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.ERROR".equals(v7)) {
                String v8 = arg8.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if(v8 != null) {
                    switch(PlaylistStatus.valueOf(v8)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays some other playlist, so another screen's
     * playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg4, Intent arg5)
        {
            String v2 = arg5.getAction();
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(v2)) {
                String v0 = arg5.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                arg5.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(v0)) {
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the "no track"
                        // text.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter v0_1 = recyclerView.getAdapter();
                if(v0_1 != null) {
                    v0_1.notifyDataSetChanged();
                }
                return;
            }

            if("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(v2)) {
                if(seekBar != null) {
                    int v1 = arg5.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(v1);
                    setElapsedText(TimeFormatter.format(v1));
                    return;
                }

                int v0_2 = arg5.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                setElapsedText(TimeFormatter.format(v0_2));
                return;
            }

            if("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(v2)) {
                String v0_3 = arg5.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                if((v0_3 != null) && (v0_3.length() != 0)) {
                    // A now-playing update that arrives after stop is blanked, so a stale title is
                    // not shown again.
                    if((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        v0_3 = "";
                    }
                }
                else {
                    v0_3 = getString(R.string.no_track);
                }

                setTrackTitle(v0_3);
                return;
            }

            if(!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(v2)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(v2)) {
                String v0_4 = arg5.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if(v0_4 != null) {
                    setTrackTitle(v0_4);
                }
            }
        }
    }
}
