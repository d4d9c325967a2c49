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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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

public class Radio168743 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Each context menu entry carries its playlist position as the item id and one of these values
     * as the group id; onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are acted on in onContextItemSelected when an entry carries one of these
     * group ids; onCreateContextMenu below adds only groups 1 to 4 and 6.
     */
    private static final int CONTEXT_MENU_CACHE_START = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_BUTTON = 15;
    private static final int CONTEXT_MENU_PAUSE_BUTTON = 16;
    private static final int CONTEXT_MENU_STOP_BUTTON = 17;
    private static final int CONTEXT_MENU_STOP_CACHE = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission
     * and matched in onActivityResult; it differs from 1 to 3, which go to requestPermissions and
     * come back through onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUESTED = 50;

    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Background colour for the music_controls layout; onToolbarSwatchReady stores it only when
     * the swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText, restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stopped player blanks the title.
     */
    private String statusText;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item as title, then artist, album and year in parentheses, then
     * the shareable uri, all wrapped in the listening_to string. For title "Song", artist "A", no
     * album and year "1999" the inner text is "Song (A, 1999)"; with a shareable uri it becomes
     * "Song (A, 1999) " followed by the uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, and commas go only between parts that are present, so artist "A" with
                // album "B" alone gives " (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the text is the uri alone, without parentheses and without the
                // shareable check.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is formatted through the listening_to resource even when it stayed empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * -1 until onCreate fills it from StationLabels.getDefaultId; the share paths pass it to
     * StationLabels.getLabel when they have no track text.
     */
    int listingIconId = -1;
    /**
     * Vertical scroll of the track-info dialog; onSaveInstanceState reads it from the dialog's
     * scrollview, onCreate restores it, and onPrepareDialog scrolls back to it after setting the
     * description. A new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2; onPrepareDialog hides the heading, line and text of a row whose
     * value is null or empty. They survive recreation through the TrackInfo keys of the saved
     * state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while dialog 2 is shown; set just before showDialog(2), cleared by its OK button or
     * cancel, and saved so onCreate can choose max age 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; set before showDialog(3), read when onPrepareDialog
     * starts the lookup, parcelled into the saved state, and cleared when a result, an error
     * runnable or a cancel ends the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * Lookup task running for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it with interruption allowed.
     */
    TrackInfoTask currentTask;
    /**
     * Text stored by TrackInfoStatsCallback.onError; isNewHtml compares a stream item's uri
     * against it, and a match skips the network lookup and shows the dialog with empty stats.
     * Saved under the LastBad7Html key; volatile makes a write from another thread visible to the
     * UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone kind (group 1, 2 or 3) and playlist position waiting on a permission step, -1
     * meaning nothing pending. They bridge the confirm dialogs, the settings screen and the
     * permission result; the negative and cancel paths, the permission result and a completed
     * action reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * onStart binds only while neither this flag nor serviceBinding is set; serviceBinding is
     * raised as soon as bindService is called, serviceBound when onServiceConnected arrives, and
     * onStop clears both after unbinding. playTrack checks serviceBound alone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries; with these starting values, of the ringtone,
     * notification, alarm and share entries only share is added, and onContextItemSelected
     * re-checks the same flag before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next BlinkTimer tick gives the time view; each tick flips it, so the view
     * alternates between shown and hidden while paused.
     */
    private boolean timeBlinkVisible = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays need expanding, per Playlist.isExpandable; the playlist then
     * comes from Radio168743_PlaylistManager, onStop saves it and onRestart reloads or re-expands
     * it. Saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; refreshPlaylistAdapter or
     * onServiceConnected, whichever finds both the playlist and the service, uses it once to try
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio168743.PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding seekProgressTask;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshMenu runs before onCreateOptionsMenu has found the refresh item, so the
     * spinner is expanded once the menu exists; saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; without it onCreateOptionsMenu removes the
     * entry and refreshItem stays null.
     */
    private boolean refreshNeeded;

    /**
     * Ticks of this timer flip the time view between VISIBLE and INVISIBLE; it is started when
     * playback pauses and stopped, with the view forced visible, on play, prepare or stop.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(timeBlinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Hands a newly loaded or expanded playlist to the bound service while carrying the playback
     * position across. If the service's list neither matches the activity's current list nor
     * isSameAs the new one, the method returns and the service keeps its own list. When it
     * matches, only the player state is copied; otherwise the new list's cursor is also moved to
     * the service's current item. With no list in the service the new one is handed over directly.
     */
    private void syncPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service list's index counts only if the item there is the one the
                    // service is playing; otherwise the playing item is searched in the new list
                    // with indexOf, then indexOfUri, and -1 remains when neither finds it.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    boolean isSameTrack = currentIndex != -1 &&
                            AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem());
                    if (!isSameTrack) {
                        currentIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (-1 == currentIndex) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // isValidIndex keeps an unmatched -1 from reaching setCurrentIndex, so the new
                    // list keeps its own cursor.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            // Runs whether or not the service had a list, with the same player type the play
            // intents carry.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the seek bar and time text from the service about once a second. It re-posts
     * itself only while isPlaying holds, so a pause or stop ends the cycle and syncPlaybackUi,
     * also run on a Playing broadcast, starts it again. A position of -1 shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                int position = audioService.getPosition();
                if (-1 != position) {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // setTimeText just above has looked timeCurrentView up, so the next tick is
                    // posted on that view.
                    timeCurrentView.postDelayed(seekUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (-1 != position) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the control buttons by view id. Play hands the playlist to the service and starts it
     * at the list's current index, or 0 without a list; pause and stop only send their actions.
     * Previous and next go to the service when it holds this playlist, otherwise they just move
     * the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from getPlaylistMode, so it follows the saved preference even
            // before the playlist has loaded.
            Playlist.ShuffleMode mode = this.getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; without a playlist the cycle
            // starts from OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE in the AudioActivity preferences, written synchronously by commit. A null or
     * empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the shuffle mode on both the local playlist and the list inside the service, since
     * these need not be one object, and stores it under PLAYLIST_MODE; getPlaylistMode reads that
     * key first, so builders and loaded playlists pick the choice up later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; setRingtoneFromItem passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service holds this playlist, play in every other case, so a screen whose list is not in the
     * service stays on play. Both buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int visible = (playing && isPlayingThisPlaylist()) ? View.VISIBLE : View.GONE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "radio_event", the activity type in lower case followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up the screen before the service exists: inflates the controls, wires the buttons,
     * restores dialog and menu state, reads the auto-play request and either starts a playlist
     * load or builds the playlist from resources. Playback waits for the binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean tempPausing = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio168743_activity_title);
        // The controls layout is swapped into the music_controls stub; if inflation returns null
        // the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in radio_controls instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Fills the station label id only once; a value other than -1 is kept.
        if (listingIconId == -1) {
            listingIconId = StationLabels.getDefaultId(this);
        }

        // Restores the track-info fields, the status text and the menu flags written by
        // onSaveInstanceState, and puts the status text back into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A track-info dialog that was open or still loading when the state was saved makes
            // the playlist load below use max age 0 instead of a day.
            tempPausing = showingTrackInfo || pendingInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a first creation; after recreation it is
            // -1, so rotating does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the launcher sets this; a launch from the notification or a recreation
        // leaves it false, so current playback is not replaced by track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is requested from it and arrives later by
        // broadcast, while a plain list is built here from the four resource arrays and shown at
        // once. When the manager is already loading, as across a rotation, no second request is
        // sent.
        if (!Radio168743_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168743_track_types, R.array.Radio168743_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean fileExpired = !showingTrackInfo && !tempPausing;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day; 0 is passed instead when a track-info
                // dialog was involved.
                this.startPlaylistLoad(fileExpired ? 24 * 3600 * 1000L : 0);
            } else {
                // The builder gets the same path, expand mode and owner class as expandPlaylist
                // uses, with repeat starting at OFF and shuffle taken from the saved preference.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio168743/radio_playlist_594675_389039_168743";
                builder = builder.fromResources(this, R.array.Radio168743_track_files, R.array.Radio168743_track_titles, R.array.Radio168743_track_descriptions, R.array.Radio168743_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the values
            // restored above stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168743_track_types, R.array.Radio168743_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested now; showRefreshMenu defers it
            // until the options menu exists.
            if (Radio168743_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // The hardware volume keys act on the stream given here while this screen is in front.
        this.setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar_theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time texts with
     * toolbarThemeColor. A requested colour of -1 means read the text colour of the toolbar_theme
     * attribute; when that attribute is absent the field keeps its previous value.
     * toolbarAccentColor becomes the tint of the theme colour when the attribute exists, else the
     * theme colour itself.
     */
    private void applyToolbarTheme(int requestedThemeColor) {
        if (requestedThemeColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (0 != themeAttr) {
                requestedThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                toolbarThemeColor = requestedThemeColor;
            }
        } else {
            toolbarThemeColor = requestedThemeColor;
        }

        toolbarAccentColor = toolbarThemeColor;
        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (0 != themeAttr) {
            toolbarAccentColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, themeAttr), toolbarThemeColor);
        }

        ImageView playIndicator = (ImageView) this
                .findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(toolbarThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) this
                .findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(toolbarThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this
                .findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        titleView = (TextView) this.findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        ImageView stopIndicator = (ImageView) this
                .findViewById(R.id.stop);
        if (stopIndicator != null) {
            stopIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad again into contentAdLayout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Track index to start once both the service and the playlist are present, -1 meaning none; it
     * comes from the AutoPlayTrack extra and is cleared after the first attempt.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio168743_activity_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share entry pinned as an always-shown action with the share icon unless
     * shareMenuVisible is false, and keeps the refresh entry only while refreshNeeded. A spinner
     * requested before the menu existed is started here through showRefreshMenu, now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Entries that leave handled false go on to the superclass. The shuffle entries change the
     * mode yet still leave handled false, and the repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.share:
                handled = true;
                String text = "";
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder, plus the current item's shareable uri;
                // otherwise from the playlist's current item through buildNowPlayingText.
                if (null != audioService && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = this.buildNowPlayingText(item2);
                }

                String textToSend = text;
                // With no text at all, the listening_to string around the label for listingIconId
                // is shared.
                if (textToSend.length() == 0) {
                    int iconId = listingIconId;
                    textToSend = getString(R.string.listening_to,
                            StationLabels.getLabel(this, iconId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);
                break;
            // Saves the scroll position and current track before the expansion replaces the
            // playlist.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast
                        .makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Preferences file for the repeat and shuffle modes; the scroll index and current track go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.renmelin.popularacudedicatii.AudioActivity", 0);
    }

    /**
     * Picks the shuffle mode from the saved PLAYLIST_MODE name first, then the playlist, then the
     * service, and finally SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * is not a constant of the enum.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Negative positions are ignored; other positions start that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to index, takes the item from the adapter and, with a service
     * reference, hands it the playlist with auto-resume off and starts it with the PLAY action and
     * the index. Nothing is sent when the adapter has no item there or audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
        AudioItem item = viewAdapter != null ? (AudioItem) ((PlaylistAdapter) viewAdapter).getItem(index) : null;
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
                this.startService(playIntent);
                // Clearing the view makes syncPlaybackUi read the now-playing text again, because
                // it sets the title only while trackTitleView is null.
                trackTitleView = null;
                // Without a bound service the PLAY intent is also used to bind, and
                // onServiceConnected syncs the controls; with one they are synced right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none fits fully), the player state and the
     * current index to this activity's private preferences; refreshPlaylistAdapter scrolls back to
     * listIndex. Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollPosition = 0;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1) {
                scrollPosition = firstVisible;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the keys onCreate reads back. The dialog's scroll offset is read from its scrollview
     * only while the info dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState
                .putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return to an expandable screen the ad state is reset and the list refreshed from the
     * manager's last status: EXPANDED expands again from resources, SAVED loads the file with the
     * same one-day age as onCreate, 86,400,000 ms. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168743_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the audio service unless a binding exists or is under way, registers the three local
     * receivers once per start, then syncs the controls. audioService keeps the reference from an
     * earlier connection until onDestroy, so this sync can run on it before the new connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // A null field means not registered; onStop unregisters and nulls each receiver, so
        // registrations stay paired with starts and stops.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When the service is not yet connected this does nothing, and onServiceConnected syncs
        // again later.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves scroll and track state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age in milliseconds;
     * PlaylistManagerReceiver turns a LOADED broadcast into the new playlist and a NOT_LOADED one
     * into an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.LOAD",
                null, this, Radio168743_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168743_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is; the font colour goes to
     * applyToolbarTheme, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarFontColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(toolbarFontColor);
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds a connected service, unregisters the three receivers and drops the
     * cached title and seek views so they are looked up again. The spinner is collapsed and its
     * deferred start cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio168743_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        this.hideRefreshMenu();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row and, when a service
     * reference exists, carries out a pending auto-play. Without a service it returns early with
     * autoPlayTrack and autoPlayPending untouched, leaving them to onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (null == playlistView) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168743));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null) {
            if (audioService == null) {
                return;
            }

            boolean playlistsMatch;
            if (autoPlayTrack >= 0) {
                playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different list.
                // Example: service paused on this same list gives no restart; paused on another
                // list plays autoPlayTrack.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    this.playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Returns without clearing anything when neither an explicit track nor a
                // first-launch auto-play is pending.
                if (!autoPlayPending) {
                    return;
                }

                playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    this.playTrack(0);
                }
            }

            // Cleared after either branch, so a later refresh does not auto-play again.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to write the playlist to Radio168743_playlist.json. The intent carries only
     * the file name; the list itself is handed over through setCurrentPlaylist before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.SAVE", null, this, Radio168743_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168743_playlist.json");
        Radio168743_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Builds the long-press menu for one row; every entry's item id is the row position, read back
     * in onContextItemSelected. An invalid position or no playlist adds nothing, and the ringtone
     * entry also needs a phone type other than PHONE_TYPE_NONE.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            if (!this.playlist.isValidIndex(position)) {
                return;
            }

            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                contextMenu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                contextMenu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the position in the item id; an item id of -1 is not from a
     * row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
            // pendingInfoItem when it is shown.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingInfoItem = item2;
                        this.showDialog(3);
                    }
                }
                return true;
            // For this and the next two groups, without write-settings permission the user is
            // first sent to the system screen and onActivityResult resumes with the storage step;
            // with it the storage step starts directly.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            // Shares the row's text from buildNowPlayingText as plain text; a missing item or
            // playlist shows an error toast instead and nothing is sent.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String textToSend = this.buildNowPlayingText(item2);
                            if (textToSend.length() == 0) {
                                int iconId = listingIconId;
                                textToSend = getString(R.string.listening_to,
                                        StationLabels.getLabel(this, iconId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", textToSend);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads a downloadable, non-live track and plays it when done. The PLAY intent for
            // AudioService carries the position, player type, playlist id, manager prefix, title
            // and a PendingIntent that starts the manager's load of the playlist file.
            case CONTEXT_MENU_CACHE_START:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // merging with an earlier one, since the system treats intents that differ
                        // only in extras as equal.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item2.title;
                        Intent autoplayIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168743_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio168743_PlaylistManager.createLoadIntent(this, "Radio168743_playlist.json");
                        autoplayIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action with the uri, autoplay flag and play PendingIntent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues the download without autoplay, with the same live-stream and downloadable
            // checks and the same bound-or-intent choice.
            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_BUTTON:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause, and stop below, act only when the service holds this playlist and the row is
            // its current track.
            case CONTEXT_MENU_PAUSE_BUTTON:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return true;
            case CONTEXT_MENU_STOP_BUTTON:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;
            // For the current track of this playlist the playback is reset and the cache progress
            // zeroed; for another row only the progress is zeroed, and only with a bound cache
            // service. The rows are redrawn when either happened.
            case CONTEXT_MENU_STOP_CACHE:
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        done = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        done = true;
                    }

                    if (done) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, directly when the cache service is bound or by the
            // DELETE action otherwise.
            case CONTEXT_MENU_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent clearIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item2.uri);
                            this.startService(clearIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending ringtone action, then asks for confirmation before opening the
     * write-settings screen for this package. The same listener serves both buttons, so which
     * tells OK from Cancel; Cancel, any other button and a dismissal clear the pending action.
     */
    private void requestWriteSettingsPermission(final int permissionType, int menuItemId) {
        pendingPermissionType = permissionType;
        pendingPermissionTarget = menuItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUESTED);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Records the pending action and runs it once WRITE_EXTERNAL_STORAGE is granted. Not granted:
     * a rationale dialog or a direct request, with permissionType (1, 2 or 3) as the request code
     * so onRequestPermissionsResult can map it back. Granted: the ringtone action runs at once for
     * pendingPermissionTarget, just set to menuItemId.
     */
    private void requestStoragePermission(int permissionType, int menuItemId) {
        pendingPermissionType = permissionType;
        pendingPermissionTarget = menuItemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio168743.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // Types other than the three ringtone groups match no case and only clear the pending
            // values.
            switch (permissionType) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }

    }

    /**
     * Request code 1, 2 or 3 with a first result of 0, the value of
     * PackageManager.PERMISSION_GRANTED, runs the matching ringtone action for the stored
     * position. Other codes go to the superclass, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Back from the write-settings screen the grant is read from canWriteSettings rather than
     * resultCode; if granted and an action is still pending the storage step continues, otherwise
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUESTED) {
            if (this.canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                    this.requestStoragePermission(pendingPermissionType, pendingPermissionTarget);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid row, a non-live track and, for
     * ringtones only, a phone-capable device, each failure with its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist's folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int menuItemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (null != playlist) {
            AudioItem item = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it; CacheSyncTask uses it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Takes the service from its binder, syncs the controls and reconciles playlists. If the
     * service holds a non-empty list that isSameAs the local one, the activity adopts the
     * service's object and gives it to the adapter, so both share one cursor and state; if it
     * holds none or an empty one, it receives the local list. A pending auto-play then runs under
     * the same stopped-or-paused-elsewhere rule as refreshPlaylistAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            // A paused player of this playlist starts the blinking time display straight away.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // && binds before ||, so a stopped service always qualifies; a paused service
                // qualifies only on another list. Example: paused on another list gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
                // Whichever flag triggered the attempt is cleared whether or not playback started,
                // so a later connection does not auto-play again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at audio_cache.dat and then merged with
     * Radio168743_cache.dat, in that order; disconnection clears cacheBound and seekProgressTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168743_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            seekProgressTask = null;
        }
    };

    /**
     * Looks the time view up on first use and keeps it until onStop.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    /**
     * Background pass that brings the cache record of each playlist item in line with the files on
     * disk and the player's state, returning true when a record changed so onPostExecute redraws
     * the rows. activity must be set before execute, since doInBackground reads it without a null
     * check; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168743 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled fileExists stays false, so cached flags are cleared and
                // DOWNLOADED records drop to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the service holds another list, currentItem is AudioItem.empty() and
                    // matches keeps the current-item update below from running.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items unknown to the cache service skip the reconciliation, though
                            // the current-item update below still runs for them.
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record flagged cached whose file is gone loses the flag; for a
                                // file deleted from disk this sets the flag false and result true.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED without the cached flag gets the flag when the
                                    // file is there or falls back to NONE when it is not; either
                                    // way the row changes.
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // With auto-download on, QUEUED items are queued again; a PLAYING
                                // or STREAMING mark on an item that is not the service's current
                                // one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped player leaves its record
                            // as it is.
                            if (matches && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setItemStatus(url, currentState);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    currentState = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemStatus(url, currentState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED records are
                    // reconciled; play states stay untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCached) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        /**
         * A cancelled task redraws nothing even if records changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            if (!this.isCancelled()) {
                if (success && null != activity.playlistView) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Updates the controls from the service's local broadcasts, but only while the service holds
     * this playlist; for other lists the broadcast is dropped. STATE_CHANGED maps the STATE extra
     * through PlayerState.valueOf and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio168743.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets seek bar and time, shows play, stops the blinking with the
                    // time visible, and blanks the title unless it already is the no_track text.
                    case Stopped:
                        if (Radio168743.this.seekBar == null) {
                            Radio168743.this.seekBar = (SeekBar) Radio168743.this.findViewById(R.id.seekbar);
                        }

                        if (Radio168743.this.seekBar != null) {
                            Radio168743.this.seekBar.setProgress(0);
                        }

                        Radio168743.this.setTimeText("0:00");
                        Radio168743.this.updatePlayPauseButtons(false);
                        if (null != Radio168743.this.timeBlinker && null != Radio168743.this.timeCurrentView) {
                            Radio168743.this.timeBlinker.stop();
                            Radio168743.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(Radio168743.this.getString(R.string.no_track))) {
                            Radio168743.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Radio168743.this.updatePlayPauseButtons(false);
                        if (null != Radio168743.this.timeBlinker) {
                            Radio168743.this.timeBlinker.start();
                        }
                        break;
                    // Playing re-syncs the title and restarts seekUpdater through syncPlaybackUi,
                    // shows pause and stops the blinking.
                    case Playing:
                        Radio168743.this.syncPlaybackUi();
                        Radio168743.this.updatePlayPauseButtons(true);
                        if (null != Radio168743.this.timeBlinker && null != Radio168743.this.timeCurrentView) {
                            Radio168743.this.timeBlinker.stop();
                            Radio168743.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the service's now-playing text and pause, and resets seek
                    // bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            Radio168743.this.setTrackTitle(title);
                        }
                        Radio168743.this.updatePlayPauseButtons(true);
                        if (null != Radio168743.this.timeBlinker && null != Radio168743.this.timeCurrentView) {
                            Radio168743.this.timeBlinker.stop();
                            Radio168743.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        Radio168743.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {

                // The SEEK_POSITION extra, 0 when absent, moves the seek bar when there is one;
                // the time text is updated in both branches.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio168743.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    Radio168743.this.setTimeText(TimeFormatter.format(position));
                }
            } else {
                // An empty now-playing text shows no_track; with a stopped player and a real
                // status already shown, the text is blanked instead.
                if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio168743.this.getString(R.string.no_track);
                    } else if (audioService != null) {
                        boolean playbackStopped = audioService.getState() == AudioService.PlayerState.Stopped;
                        boolean statusSet = statusText != null && !statusText.equals(Radio168743.this.getString(R.string.no_track));
                        if (playbackStopped && statusSet) {
                            nowPlaying = "";
                        }
                    }

                    Radio168743.this.setTrackTitle(nowPlaying);
                } else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update for a track change
                } else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                    // An ERROR message replaces the title; a null message changes nothing.
                    String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        Radio168743.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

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
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat OFF and the saved shuffle mode, sync it to the service, rebind the adapter and hand
     * it over when the service held no list or the same one. NOT_LOADED falls back to expanding
     * from resources, and ERROR with status ERROR_EXPANDING collapses the spinner as EXPANDED
     * does.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the service's list is compared
                // with the previous local one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168743.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio168743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded list straight back to the JSON file.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (null != timeBlinker) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built again from the resource
                // arrays.
                Radio168743.this.expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio168743.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio168743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field; PlaylistStatus.valueOf throws on an
                // unknown name.
                String statusText = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio168743.this.hideRefreshMenu();
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts an expansion: an empty builder shell with the same path, modes and owner as in
     * onCreate is handed to the manager, and the intent carries the four resource array ids, the
     * file name and a save-after-expanding flag. The spinner starts at once; hideRefreshMenu runs
     * on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168743.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168743_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio168743/radio_playlist_594675_389039_168743";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio168743_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168743_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168743_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168743_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168743_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168743_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * With the refresh item present the action view is expanded now; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean startLater;
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner if the item exists and drops a deferred start.
     */
    private void hideRefreshMenu() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as capable; a phone type of PHONE_TYPE_NONE does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds a list that isSameAs the local one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the controls in line with the service when it holds this playlist: the title is read
     * only while trackTitleView is null, the position is shown ("0:00" for -1 or no track),
     * seekUpdater is posted while playing, and the buttons follow isPlaying. For another list
     * nothing changes.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.postDelayed(seekUpdater, 1000);
                }
            } else {
                String timeNow = "0:00";
                setTimeText(timeNow);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Fills a dialog each time it is shown. For dialog 2, each of artist, album, year, shoutcast
     * stats and description shows its heading, line and text only when the value is non-empty. For
     * dialog 3 it starts the lookup for pendingInfoItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null != trackTitle && trackTitle.length() > 0
                            ? trackTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The saved offset is applied in a posted runnable, after the dialog
                            // has laid out the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

            return;
        } else if (id == 3) {
            // Live streams ask for listener statistics and files read their tags; the callbacks
            // then close dialog 3 and open dialog 2.
            if (this.pendingInfoItem != null) {
                AudioItem item = this.pendingInfoItem;
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    // A stream whose uri equals lastBadHtml skips the request and shows the dialog
                    // with ListenerStats.empty(), that is the title and description without stats.
                    if (this.isNewHtml(html)) {
                        String url = item.uri;
                        this.pendingInfoItem = item;
                        TrackInfoStatsCallback trackInfoListener = new TrackInfoStatsCallback(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(trackInfoListener);
                        this.currentTask = infoTask;
                        infoTask.execute(url);
                    } else {
                        this.showTrackInfoDialog(item, ListenerStats.empty());
                    }
                } else {
                    String uri = item.uri;

                    this.pendingInfoItem = item;
                    TrackInfoMetadataCallback trackInfoListener = new TrackInfoMetadataCallback(this, item);

                    // Assets are opened at folder/uri when the playlist has a non-empty folder,
                    // else at uri itself.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(trackInfoListener);
                        this.currentTask = metadataTask;

                        try {
                            String path = uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }

                            AssetManager assets = this.getAssets();
                            AssetFileDescriptor assetFD = assets.openFd(path);
                            metadataTask.execute(assetFD);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup and posts
                            // TrackInfoErrorRunnable, which shows the dialog without tags.
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoListener);
                        this.currentTask = metadataTask;
                        metadataTask.execute(uri);
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, TrackInfoMissingRunnable closes dialog 3 and shows a
                // toast; posting makes it run after this preparation returns.
                this.handler.post(new TrackInfoMissingRunnable(this));
            }

            return;
        }
        return;
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the task, forgets the item and removes dialog 3
                // so the next request builds a new one; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingInfoItem = null;
                            Radio168743.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels a running lookup, stops the blinking and drops the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingInfoItem = null;
        if (null != timeBlinker) {
            timeBlinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; with lastBadHtml null and uri "x" it is
     * true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The tag lookup has delivered its result: the task and the item it was started for are let go,
     * as showTrackInfoDialog does, and the texts of the previous dialog are cleared.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingInfoItem = null;
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    /**
     * Tags the file does not have are shown as empty fields, so the texts the dialog's views take
     * always hold a value.
     */
    void updateTrackInfoViews() {
        if (trackArtist == null) {
            trackArtist = "";
        }
        if (trackAlbum == null) {
            trackAlbum = "";
        }
        if (trackYear == null) {
            trackYear = "";
        }
    }

    /**
     * The info dialog opens at the top of its text, as showTrackInfoDialog does.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns stream statistics into dialog 2 texts, posted to handler, which was created on the
     * thread that built the activity. Null or the ListenerStats.empty() instance gives the item's
     * title alone; otherwise the song title follows after a blank line and trackShoutcast lists
     * online status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats badData) {
        currentTask = null;
        pendingInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String stats;
                    boolean badStats = false;
                    if (badData == null || badData == ListenerStats.empty()) {
                        badStats = true;
                    }

                    if (badStats) {
                        trackTitle = item.title;
                        stats = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Item title "Radio" with song "Hit" gives "Radio", two line separators,
                        // then "Hit"; an empty song title leaves "Radio".
                        trackTitle = badData.getSongTitle().length() > 0 ? item.title + newline + newline + badData.getSongTitle() : item.title;
                        // A non-zero status reads as online, zero as offline.
                        stats = getString((badData.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        stats += newline + getString(R.string.metadata_current_listeners, new Object[]{badData
                                .currentListeners, badData.uniqueListeners});
                        stats += newline + getString(R.string.metadata_peak_listeners, new Object[]{badData
                                .peakListeners});
                        stats += newline + getString(R.string.metadata_max_listeners, new Object[]{badData
                                .maxListeners});
                        stats += newline + getString(R.string.metadata_bitrate, new Object[]{badData.bitrate});
                    }

                    trackShoutcast = stats;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio168743.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers branch on which; back or an outside touch goes
     * to cancelListener.
     */
    void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast and replaces its text, so a quick series of mode changes updates a single
     * message; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state keeps the text even when the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Receives a StreamInfoTask outcome for one stream item: a result goes to showTrackInfoDialog,
     * errors to onError below.
     */
    private static final class TrackInfoStatsCallback implements StreamInfoTask.ResultListener
    {
        final Radio168743 outer;
        final AudioItem track;

        TrackInfoStatsCallback(Radio168743 radio168743, AudioItem audioitem)
        {
            outer = radio168743;
            track = audioitem;
        }

        @Override
        public final void onResult(ListenerStats liststats)
        {
            outer.showTrackInfoDialog(track, liststats);
        }

        @Override
        public final void onError(String s, int code)
        {
            // Keep the response text for error codes -3 and -1.
            if (code == -3 || code == -1) {
                outer.lastBadHtml = s;
            }
        }
    }

    /**
     * Receives the tags of a file or asset, closes the progress dialog and opens dialog 2 with the
     * item's title and description plus artist, album and year; a null TrackInfo leaves those
     * three empty.
     */
    private static final class TrackInfoMetadataCallback
        implements TrackInfoListener
    {

        final Radio168743 outer;
        final AudioItem track;

        TrackInfoMetadataCallback(Radio168743 radio168743, AudioItem audioitem)
        {
            outer = radio168743;
            track = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.trackTitle = track.title;
            if (trackinfo != null)
            {
                outer.trackArtist = trackinfo.artist;
                outer.trackAlbum = trackinfo.album;
                outer.trackYear = trackinfo.year;
            } else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            outer.trackShoutcast = "";
            outer.trackDescription = track.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Posted when an asset could not be opened; shows dialog 2 with the title and description and
     * no tags.
     */
    private static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Radio168743 outer;
        final AudioItem track;

        TrackInfoErrorRunnable(Radio168743 radio168743, AudioItem audioitem)
        {
            outer = radio168743;
            track = audioitem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Unlike the TrackInfoMetadataCallback path, the dialog is prepared before the fields are set;
            // updateTrackInfoViews runs afterwards.
            outer.prepareTrackInfoDialog();
            outer.trackTitle = track.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackShoutcast = "";
            outer.trackDescription = track.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; closes it and reports that no info
     * could be fetched.
     */
    private static final class TrackInfoMissingRunnable
        implements Runnable
    {

        final Radio168743 outer;

        TrackInfoMissingRunnable(Radio168743 radio168743)
        {
            outer = radio168743;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
