/*
 * Runs a radio playlist screen that binds to a background audio service and mirrors its playback
 * state in play, pause and stop controls, an elapsed-time label and a track title. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by a separate
 * playlist-manager service that reports back through local broadcasts to PlaylistManagerReceiver.
 * Playback changes reach AudioServiceReceiver the same way. The binding and both receivers are set
 * up in onStart and released in onStop, and much of the UI work waits for onServiceConnected to
 * set audioService. Commands go to the service as startService intents, while reads go straight
 * through the bound instance. Track info uses dialog 3 as a progress dialog while a background
 * task fetches metadata, then dialog 2 to show it, with its text saved across rotation.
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
    /**
     * Static, so every instance shares one checker; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info page. It is saved only while dialog 2 is showing, restored
     * in onCreate, and set back to 0 by updateTrackInfoButtons before each fresh show.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what fillTrackInfo produced and what refreshTrackInfoViews displays.
     * They go through the saved-instance bundle, so dialog 2 can be refilled after a rotation
     * without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this track is pending. It is saved as "GettingTrackInfo", and
     * onCreate treats its presence as restoring track info, which changes the playlist max age it
     * asks for.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewTrackHtml: a live stream whose uri equals this value is
     * not looked up and gets empty listener stats instead. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist-manager service rather than straight from
     * resources. It gates the reload in onRestart and the save in onStop, and it is kept across
     * rotation.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service consumes it.
     */
    private boolean autoPlayFirstTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should be showing while the refresh menu item does not
     * exist yet; onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK button and its cancel both clear it, and
     * onPrepareDialog(2) refills the views only while it is set.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station label chosen yet; onCreate replaces it with the default id.
     */
    int stationLabelId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls. applyColorScheme keeps it when it is called with -1 and no
     * toolbar theme attribute resolves.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * bound turns true in onServiceConnected. binding turns true as soon as bindService is called,
     * so a second onStart before the callback does not bind twice. onStop clears both once the
     * service is bound.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * shareEnabled gates the share entry of the row context menu; shareActionEnabled gates the
     * toolbar share action.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick so the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo and the lookup fallbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service connects, the UI is synced, the activity's and the service's playlists are
     * reconciled, and a pending auto-play runs once. Disconnection only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is read out of the binder's serviceReference. The null checks
            // on audioService below cover the case where get() yields null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            // The controls were drawn before the service was known, so they are synced first; this
            // does nothing unless the service already holds this playlist.
            syncPlaybackUi();
            // Paused on this very playlist: the elapsed time blinks, as AudioServiceReceiver does
            // on a Paused broadcast.
            if((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // Reconciliation runs only once both the playlist and the service exist. If the
            // service holds a non-empty playlist that isSameAs ours, its instance is adopted so
            // the list and the service share one current index and state. If the service holds
            // nothing, ours is handed over. A different non-empty service playlist is left alone.
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place in this file that gives the service a playlist also sets
                        // playerType to 3, the same value sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no tracks, so it takes this screen's playlist; nothing
                    // starts playing here unless auto-play below decides to.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over auto-play of the first
                // track, and both flags are cleared so neither fires again on a later rebind.
                // Auto-play only starts when nothing is playing, or when playback is paused on a
                // different playlist, so an ongoing session is never interrupted.
                boolean canAutoPlay = (audioService.isStopped()) || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    // Returning here keeps the first-track auto-play below from also firing when
                    // an explicit track was requested.
                    return;
                }

                if(autoPlayFirstTrack) {
                    if(canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService itself stays set until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Each tick toggles the elapsed label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
     * the label's space, so the controls do not shift while blinking. The timer runs while paused,
     * and stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if(timeCurrentView != null) {
                int visibility = blinkVisible ? 0 : 4;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling every 1000 ms while the service reports playing, so the chain ends by
     * itself after a pause or stop. It posts on the seek bar when one is cached and on the elapsed
     * label otherwise. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    // Example: position 75000 is shown through TimeFormatter and also set as the
                    // seek bar progress, in the same units the service reports.
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }

                    // The next run is posted only while playing; syncPlaybackUi or a Playing
                    // broadcast starts a new chain later.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // No seek bar: only the text is updated, and the label that setElapsedText has
                // just looked up carries the reschedule.
                int position = audioService.getPosition();
                if(position != -1) {
                    setElapsedText(TimeFormatter.format(position));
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
     * Builds the share sentence by passing a track description into the listening_to string. With
     * a title, artist, album and year the part in brackets joins whichever are non-empty. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable uri is
     * appended after one space. A null item still yields the formatted string around empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if(item != null) {
            String title = item.title;
            if((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int hasArtist = (artist != null) && (artist.length() > 0) ? 1 : 0;
                int hasAlbum = (album != null) && (album.length() > 0) ? 1 : 0;
                int hasYear = (year != null) && (year.length() > 0) ? 1 : 0;
                // The brackets are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if(hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    if(hasArtist != 0) {
                        details = details + artist;
                        if(hasAlbum != 0) {
                            details = details + ", " + album;
                        }

                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum == 0) {
                        if(hasYear != 0) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Example: "Song (A)" with a shareable uri gives "Song (A) " followed by the uri.
                // Without a shareable uri the uri is left out.
                if(item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // An empty or null title falls back to the uri alone; if the uri is empty too, the
                // text stays empty.
                title = item.uri;
                if((title != null) && (title.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the cached playlist file no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist. Callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.LOAD", null, this, Radio168733_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the pending-lookup state first, so a rotation from here on restarts nothing, then
     * does the dialog work through the handler's looper. Requires item to be non-null, since the
     * posted code reads item.uri.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        this.resetTrackInfoViews();
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than just hidden, so the next
                    // showDialog(3) builds a new one. The fields are filled and trackInfoShowing
                    // is set before showDialog(2), because onPrepareDialog(2) refills the views
                    // only while that flag is true.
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
        // The view exists only after onCreateDialog(2) has inflated it; before that nothing is
        // filled.
        if(this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                // A null or empty title shows the track_has_no_title text instead of a blank.
                titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each of the five sections works the same way: heading, divider and text are shown
            // (0) together when the value is non-empty and set to GONE (8) otherwise, so empty
            // sections take no space.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(0);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(0);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(8);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(8);
                }

                if(artistText != null) {
                    artistText.setVisibility(8);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(0);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(0);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(8);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(8);
                }

                if(albumText != null) {
                    albumText.setVisibility(8);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(0);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(0);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(8);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(8);
                }

                if(yearText != null) {
                    yearText.setVisibility(8);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The saved scroll offset is applied only when a description exists, since
                    // that is the section that makes the page scroll.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted, so the scroll happens after layout, when the ScrollView knows
                        // its content height; scrolling at once could be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(8);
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

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different instances, then stores its name under "PLAYLIST_MODE" so getShuffleMode and later
     * playlists pick it up. The toolbar menu passes a null message to change the mode without a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getShuffleMode call.
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * The same pattern as setShuffleMode, for repeat under "REPEAT_MODE"; the service is told
     * through setRepeatMode rather than through its playlist. The playlist builders and receivers
     * in this file set repeat to OFF on every new playlist regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Prepares the fields for dialog 2. Listener stats count only when non-null and not the very
     * object ListenerStats.empty() returns, since the test is by reference. Artist, album and year
     * are always emptied here, so those sections are hidden, and the description comes straight
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutcast;
        if((stats != null) && (stats != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and stream song "X" give "Station", two line
            // separators, then "X"; an empty song title leaves just "Station".
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            StringBuilder builder = new StringBuilder();
            // Any non-zero status reads as online and 0 as offline; the lines that follow list
            // current and unique listeners, peak, maximum and bitrate, each on its own line.
            int statusResId = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            builder.append(this.getString(statusResId));
            builder.append(lineSeparator);
            builder.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)));
            builder.append(lineSeparator);
            builder.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)));
            builder.append(lineSeparator);
            builder.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)));
            builder.append(lineSeparator);
            builder.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)));
            shoutcast = builder.toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The pause button is shown only when the caller says playing and the service is on this
     * screen's playlist, so playback from another screen still shows play here. When both buttons
     * exist, exactly one is visible, and GONE (8) lets the other take its place.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        int showPause = (isPlaying) && (this.isCurrentPlaylistPlaying()) ? 1 : 0;
        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            if(showPause != 0) {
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
            if(showPause != 0) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * A null uri counts as not new, which sends onPrepareDialog straight to empty stats instead of
     * a lookup.
     */
    private boolean isNewTrackHtml(String streamUrl)
    {
        return streamUrl != null && !streamUrl.equals(this.lastBadHtml);
    }

    // Brings the service's playlist in line with a freshly loaded one and keeps the current track
    private void syncServicePlaylist(Playlist loaded)
    {
        // If the service already holds a playlist that matches ours, only its player state is
        // copied onto the loaded one. If it holds neither ours nor one that isSameAs the loaded
        // one, the method returns and the service keeps playing its own. With no service playlist,
        // the loaded one is handed over as is.
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // The service's own index is trusted only when the item at that index is the
                    // item being played; -1 or a mismatch forces a search in the loaded list.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            // The current item is looked up by equality first, then by uri.
                            // Example: the playing track moved from position 4 to 2 in the
                            // reloaded file, so indexOf yields 2.
                            index = loaded.indexOf(currentItem);
                            if(index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // A failed search (-1) leaves the loaded playlist's own index untouched.
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded playlist takes over the service's state, so the list and
                // savePlaybackState see the real playback state.
                loaded.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily with short length (0) and reused, so quick successive messages
     * replace the text on screen instead of queuing up. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0)) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and elapsed-time text. A color of -1
     * means "take the toolbar theme's text color". If that theme attribute does not resolve, the
     * current controlColor is kept. The secondary color starts as the control color and becomes
     * the theme's tint of it when the theme resolves.
     */
    private void applyColorScheme(int color)
    {
        if(color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.controlColor = color;
            }
        }
        else {
            this.controlColor = color;
        }

        this.secondaryControlColor = this.controlColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.secondaryControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the control color.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The label is found once and cached; this is also how progressUpdater and syncPlaybackUi get
     * a label to post on.
     */
    private void setElapsedText(String text)
    {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView)this.findViewById(R.id.time_current));
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in this playlist, hands the playlist to the service and sends a
     * play intent carrying TRACK_INDEX. The item is read through the adapter, so refreshList must
     * have set one first; with no adapter, no item or no service, only the index changes and
     * nothing plays.
     */
    private void playTrackAt(int trackIndex)
    {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            // Sent through startService so the playback service keeps running on its own; the same
            // intent is reused for bindService below when no binding exists yet.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view forces syncPlaybackUi to look it up again and set the
            // now-playing text, because it sets the title only when this field is null.
            this.trackTitleView = null;
            if(this.audioServiceBound) {
                this.syncPlaybackUi();
            }
            else {
                // Not bound yet: binding is started, and onServiceConnected will sync the UI when
                // it arrives.
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across rotation and which the Stopped
     * and now-playing handlers compare with the no_track string.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The skeleton playlist is
     * handed over through setCurrentPlaylist because the intent carries only ids and a file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the cache file, and the result arrives as
     * PLAYLIST_EXPANDED. The refresh spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168733_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168733/radio_playlist_594675_389039_168733";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio168733_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168733_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168733_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168733_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168733_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards, then scrolls
     * to the row stored under "listIndex" by savePlaybackState. The adapter is in place before any
     * auto-play below, since playTrackAt reads the item through it.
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
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Runs the same auto-play rules as onServiceConnected for the case where the playlist
        // arrives after the service: only when stopped, or when paused on another playlist. An
        // explicit track wins over the first track.
        if((this.playlist != null) && (this.audioService != null)) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if((this.audioService.isStopped()) || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                // No auto-play is pending; returning skips the clear below, which would change
                // nothing here.
                if(!this.autoPlayFirstTrack) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if((this.audioService.isStopped()) || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }

            // Cleared only once a playlist and a service were both present; otherwise the flag
            // waits for onServiceConnected.
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Preferences shared by audio screens under a fixed name, unlike getPreferences(MODE_PRIVATE) which is
     * private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored name, then this playlist, then the service, then SEQUENTIAL.
     * Enum valueOf throws on a name it does not know; this file stores only mode.name() values
     * there.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * preferences private to this activity. Nothing happens before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, so 0 is stored instead.
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this screen's, also while paused or stopped.
     * Most UI updates and the broadcast handler are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * The label is forced back to VISIBLE so it does not stay hidden when blinking stops on a
     * hidden tick.
     */
    private void stopBlinking()
    {
        if(this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Shows the refresh item's expanded action view, which acts as a progress indicator. If the
     * menu has not been built yet, the request is remembered in startProgressWhenActionReady for
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        boolean pending = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.startProgressWhenActionReady = pending;
    }

    /**
     * Puts the seek bar back to 0 and the elapsed label back to "0:00", looking up and caching the
     * seek bar if needed.
     */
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

    /**
     * Collapses the refresh progress view and drops any request still waiting for the menu.
     */
    private void hideRefreshItem()
    {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Applies only while the service is on this playlist. The title is set only when the cached
     * title view is null, that is after onStop, on first use, or after playTrackAt cleared it. A
     * progressUpdater chain starts while playing, and the play/pause buttons follow the service
     * state.
     */
    private void syncPlaybackUi()
    {
        if((this.audioService != null) && (this.isCurrentPlaylistPlaying())) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                // -1 from the service means no position and shows "0:00".
                int position = this.audioService.getPosition();
                String elapsedText = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setElapsedText(elapsedText);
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
     * Hands the playlist to the manager through its static setter before the SAVE intent, which
     * carries only the file name, so the setter must come first.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.action.SAVE", null, this, Radio168733_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168733_playlist.json");
        Radio168733_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking()
    {
        if(this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
    }

    /**
     * Menu groups 4 and 6 carry the action, and the item id carries the track index read back in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position. The item id set here is the row position,
        // which onContextItemSelected uses to get the track back.
        if((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The share entry is added even when the item itself is null, as long as the index is
            // valid.
            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        // Class names of the screens that can act as this one's parent in navigation.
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

    /**
     * Handles the playback buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as intents and need the bound instance. Previous and next drive the service
     * when it is on this playlist; otherwise they only move this playlist's cursor and redraw the
     * list, so nothing starts playing.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes from this playlist's current index, or from 0 when there is no
                    // playlist.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            }
            else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if(this.playlist != null) {
                    // Not on the service's playlist: only the local cursor moves, and the redraw
                    // lets the list show the new current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(id == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast saying which is now on.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null mode counts as OFF. Example: from ONE_TRACK a click sets ALL_TRACKS and
                // shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent intent = null;
                switch(groupId) {
                    case 4: {
                        if(this.shareEnabled) {
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null) {
                                    String text = this.describeTrack(track);
                                    // A blank description falls back to "listening to" plus the
                                    // station label.
                                    if(text.length() == 0) {
                                        text = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationLabelId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        // Ends up at the return true below even when nothing was shared, after the
                        // toasts above have reported why.
                        break;
                    }
                    default: {
                        // Any other group is left to the superclass.
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if(this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if(track != null) {
                    track.type.isLiveStream();
                    // The track is stored before showDialog(3), because onPrepareDialog(3) reads
                    // trackInfoItem to start the lookup.
                    this.trackInfoItem = track;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, decides the auto-play flags, then
     * obtains the playlist, either through the manager or straight from resources. The service
     * binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio168733_activity_title);
        // The controls come from a ViewStub filled with the radio layout; a stub that produced
        // nothing is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated root with its own id instead of giving it a new
            // one.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(8);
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

        // The list is expected in the layout; setHasFixedSize tells RecyclerView that adapter
        // changes do not resize the view itself.
        this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.stationLabelId == -1) {
            this.stationLabelId = StationLabels.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info fields and flags. A pending lookup item also counts as restoring
        // track info.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text puts the title back at once, before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent != null) {
            // Read only on a fresh start, so a rotation does not play the requested track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // A launch from the notification never auto-plays the first track, and neither does a
        // recreated activity.
        this.autoPlayFirstTrack = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle: an expandable playlist is loaded from the cache, otherwise the
        // playlist is built at once from the four resource arrays. When the manager is busy, its
        // result arrives later through PlaylistManagerReceiver.
        if(!Radio168733_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168733_track_types, R.array.Radio168733_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A one-day max age normally; 0 while track info is showing or being restored.
                long maxAgeMillis = (!this.trackInfoShowing) && (!restoringTrackInfo) ? 86400000L : 0L;
                this.startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable: the playlist is built here from titles, files, descriptions and
                // types, with the stored shuffle mode and repeat OFF, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio168733/radio_playlist_594675_389039_168733";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio168733_track_files, R.array.Radio168733_track_titles, R.array.Radio168733_track_descriptions, R.array.Radio168733_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after rotation the bundle has
            // already restored them.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168733_track_types, R.array.Radio168733_track_files);
            }

            // An expansion still running: the refresh spinner is shown again, or queued until the
            // menu exists.
            if(Radio168733_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // -1 starts from the theme's text color; onToolbarSwatchReady can apply another one later.
        this.applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that is kept in trackInfoView for
     * refreshTrackInfoViews. Dialog 3 is an indeterminate progress dialog shown while the lookup
     * runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            case 2: {
                // A null root is passed because the view is placed by the AlertDialog's setView,
                // not by a parent layout.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
            }
            // Built fresh after each removeDialog(3), while onPrepareDialog starts a lookup on
            // every showDialog(3).
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog. With no task
                // running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share action is shown always (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * is kept only when a refresh action is needed, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenActionReady) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and the blink timer and drops the service reference before the superclass
     * tears down.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch(item.getItemId()) {
            // This action only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                handled = 1;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // The shared text is chosen in this order: the service's now-playing text plus a
            // shareable uri, then the current playlist item through describeTrack, then the
            // station label. Example: now playing "X" with a shareable uri gives
            // listening_to("X"), one space, then the uri.
            case R.id.share: {
                String text = "";
                if((this.audioService != null) && (this.audioService.hasTrack())) {
                    String trackName = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as if it were a title.
                    if((trackName != null) && (trackName.length() > 0) && !trackName.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if((currentItem != null) && (currentItem.hasShareableUri())) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationLabelId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // The shuffle items change the mode without a toast and are still passed on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }

        if(handled == 0) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
    }

    /**
     * Dialog 2 is refilled only while trackInfoShowing is set. Dialog 3 starts the right lookup
     * for trackInfoItem: stream info for a new live stream, empty stats for a live stream already
     * known, asset metadata for a bundled file, and stream metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.trackInfoShowing) {
                this.refreshTrackInfoViews();
            }
        }
        else if(id == 3) {
            final AudioItem track = this.trackInfoItem;
            if(track != null) {
                // A live stream whose uri is null or equals lastBadHtml skips the network lookup
                // and shows empty stats.
                if(track.type.isLiveStream()) {
                    if(this.isNewTrackHtml(track.uri)) {
                        this.trackInfoItem = track;
                        Radio168733$15 streamCallback = new Radio168733$15(this, track);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }

                    this.showTrackInfo(track, ListenerStats.empty());
                    return;
                }

                this.trackInfoItem = track;
                Radio168733$16 fileCallback = new Radio168733$16(this, track);
                // A bundled asset is opened as a file descriptor and read by the asset task; an
                // IOException from openFd ends the lookup.
                if(track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as is.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        // The lookup state is cleared so a later rotation does not retry the
                        // failed open.
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio168733$17(this, track));
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset has its uri read for stream
                // metadata.
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(fileCallback);
                this.trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{track.uri});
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
     * Only for an expandable playlist: a status of EXPANDED runs the expansion again, SAVED
     * reloads the cache with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168733_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is saved, so onCreate can tell that track info was being fetched.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is captured only while dialog 2 is showing; otherwise no value is
        // stored and onCreate reads the default 0.
        if((this.trackInfoShowing) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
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
        // Binds once per start. The START intent with BIND_AUTO_CREATE creates the service if it
        // is not running, and onServiceConnected does the rest.
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has released the previous one, so
        // a second onStart cannot register it twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            // The local broadcasts are sent with the DEFAULT category, so the filter must list it
            // to match.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // With a service reference still held from before onStop, the controls update at once
        // instead of waiting for the reconnect.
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
        // The playlist is written back unless the manager is already saving or expanding it.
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

        // The cached title view and seek bar are dropped so the next syncPlaybackUi looks them up
        // again and rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background swatch, so the controls keep their current background.
        if(backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // The foreground color is passed on as is; -1 there means the theme color.
        this.applyColorScheme(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results. A load or an expansion makes the manager's playlist
     * this screen's playlist, with repeat OFF and the stored shuffle mode, and reconciles it with
     * the service. A failed load leads to an expansion. Only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;
            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because the test compares the service's
                // playlist with the old one. The service is updated only when it has no playlist
                // or already plays this one.
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio168733_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciled before refreshList, so any auto-play sees the service's updated
                    // playlist; the loaded list is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    if(updateService) {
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

            // No cached playlist: it is rebuilt from the resource arrays.
            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if("com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio168733_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save follows here, since the expand request already asked the manager to
                    // save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to return.
                hideRefreshItem();
                return;
            }

            // Only the ERROR action gets past this test. Its STATUS extra is parsed with
            // PlaylistStatus.valueOf, and only ERROR_EXPANDING leads to any action.
            if(!"com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.popularacudedicatii.Radio168733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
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
     * Ignores every broadcast while the service is on another playlist. State changes drive the
     * buttons, the blinking and the progress; position and now-playing updates rewrite the labels;
     * an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause early and resets the progress to 0 for the new track.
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
                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing syncs the UI, which also starts a new progress chain, and ends any
                    // blinking left from a pause.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the elapsed time until playback resumes or
                    // stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The list is redrawn after every state change on this playlist, so the rows match
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position comes from SEEK_POSITION, defaulting to 0, and updates the seek bar
            // when it is cached and the label either way.
            if("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                setElapsedText(TimeFormatter.format(position));
                return;
            }

            if("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                if((text != null) && (text.length() != 0)) {
                    // Text that arrives while the service is stopped blanks the title instead,
                    // unless the title already shows no_track. Null or empty text shows the
                    // no_track placeholder.
                    if((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only the ERROR action gets past this test; a null message leaves the title as it is.
            if(!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
