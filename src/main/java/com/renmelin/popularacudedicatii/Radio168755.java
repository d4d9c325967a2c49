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
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter; refreshTrackList passes this for all of them when it
 * creates the adapter.
 */
public class Radio168755 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named preference file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE; list scroll position, player state and current index go instead to the
     * activity-private file returned by getPreferences.
     */
    private static final String SHARED_PREF_NAME = "com.renmelin.popularacudedicatii.AudioActivity";
    /**
     * Set true when cacheServiceConnection connects and false when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop so a running pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is found to be expandable and is carried across recreation in the
     * saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager service (load in onCreate, reload in onRestart, save in onStop)
     * instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    private ImageButton stopButton;
    /**
     * Background colour from the toolbar swatch, applied to the music controls row.
     */
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Minus one means unset; onCreate replaces it with StationLabels.getDefaultId, and the value
     * picks the station label used when share text would otherwise be empty.
     */
    int themeId = -1;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position of a sound request, kept
     * while a dialog, the permission prompt or the settings screen is open; minus one in both
     * means nothing is pending, and the ends of the flow reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting text colour for the controls until applyThemeColors works out the colour from the
     * theme or the toolbar swatch.
     */
    private int baseTextColor = -536870913;
    private int themedTextColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected and until onStop or a disconnect;
     * serviceBinding marks a bindService call already made, so onStart does not bind a second time
     * while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised only sharing is enabled.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    // Toggles the elapsed-time view on and off while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio168755.this.timeCurrentView != null) {
                TextView textView = Radio168755.this.timeCurrentView;
                boolean visible = Radio168755.this.titleBlinkVisible;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's space so
                // the controls row does not shift on each tick.
                int visibility = 0;
                if (!visible) {
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                Radio168755.this.titleBlinkVisible = !Radio168755.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo relies on that to touch dialogs when it is called from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at the time the activity was created.
     */
    private int displayRotation = -1;
    /**
     * Whether the track info dialog is open; cleared by its OK and cancel handlers and saved in
     * the bundle so the dialog's fields come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose listener-stats lookup reported an error other than ERROR_IO;
     * isDifferentFromLastHtml compares against it so that stream is not queried again. Volatile,
     * so a write from another thread becomes visible to the main thread.
     */
    volatile String lastFetchedHtml;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; showTrackInfo and the
     * dialog's cancel handler clear it, and onSaveInstanceState stores it so a recreated activity
     * resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata or stats task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
     * round-tripped through the saved bundle; trackInfoScrollY is the description scroll offset in
     * pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string by the audio receiver.
     */
    private String statusText;
    /**
     * Receivers are created and registered in onStart and unregistered and set back to null in
     * onStop; null means not registered.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * refreshAnimating means a refresh animation was asked for while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu starts it once the item is found.
     */
    private MenuItem refreshMenuItem = null;
    private boolean refreshAnimating = false;
    /**
     * The activity's current playlist; it can be swapped for the service's own instance when both
     * describe the same playlist, so changes to index or mode are then seen by both.
     */
    private Playlist playlist = null;
    private CacheBinding playlistLoadTask = null;
    /**
     * Views below are looked up lazily and cached; trackTitleView and seekBar are set back to null
     * to force a fresh lookup, and a null trackTitleView also tells updateNowPlayingUi to rewrite
     * the title.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView trackTitleView = null;
    private SeekBar seekBar = null;
    private TextView timeCurrentView = null;
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    /**
     * Connection to AudioService: on connect it reconciles the activity's playlist with the one
     * the service holds and performs any one-time auto-play requested in onCreate.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio168755.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio168755.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects the
            // service's state as found at bind time.
            Radio168755.this.updateNowPlayingUi();
            // Reconnecting to a player that is paused on this playlist resumes the blinking of the
            // elapsed time.
            if (Radio168755.this.audioService != null && Radio168755.this.isCurrentPlaylistPlaying() && Radio168755.this.audioService.getState() == AudioService.PlayerState.Paused && Radio168755.this.blinkAnimator != null) {
                Radio168755.this.blinkAnimator.start();
            }
            if (Radio168755.this.playlist == null || Radio168755.this.audioService == null) {
                return;
            }
            Playlist servicePlaylist = Radio168755.this.audioService.getPlaylist();
            // A service with no playlist simply takes this one; playerType 3 is set on every
            // hand-over in this class, and auto-resume is also turned off here.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                Radio168755.this.audioService.setPlaylist(Radio168755.this.playlist);
                Radio168755.this.audioService.playerType = 3;
                Radio168755.this.audioService.setAutoResume(false);
            } else {
                // When both describe the same playlist the activity adopts the service's instance
                // so index, state and modes are shared, and the adapter is pointed at it; a
                // different playlist in the service is left alone.
                boolean same = Radio168755.this.playlist.isSameAs(servicePlaylist);
                if (same) {
                    Radio168755.this.playlist = servicePlaylist;
                    Radio168755.this.audioService.playerType = 3;
                    Radio168755.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio168755.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // && binds tighter than ||, so idle means stopped, or paused on a different playlist;
            // a player that is running, or paused on this playlist, is not interrupted by
            // auto-play.
            boolean idle = Radio168755.this.audioService.isStopped() || Radio168755.this.audioService.isPaused() && !Radio168755.this.playlist.isSameAs(servicePlaylist);
            // An explicit AutoPlayTrack from the launch intent wins over the generic auto-play of
            // track 0; both requests are cleared here so they fire at most once, even when
            // playback is not started because the player was busy.
            if (Radio168755.this.autoPlayTrack >= 0) {
                if (idle) {
                    Radio168755.this.playTrack(Radio168755.this.autoPlayTrack);
                }
                Radio168755.this.autoPlayTrack = -1;
                Radio168755.this.autoPlayPending = false;
                return;
            }
            if (Radio168755.this.autoPlayPending) {
                if (idle) {
                    Radio168755.this.playTrack(0);
                }
                Radio168755.this.autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays and is dropped in
            // onDestroy.
            Radio168755.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect the service is given two file names, selectFile
     * first and loadAndMerge second.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio168755.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio168755.this.cacheServiceBound = true;
            Radio168755.this.audioCacheService.selectFile("audio_cache.dat");
            Radio168755.this.audioCacheService.loadAndMerge("Radio168755_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio168755.this.cacheServiceBound = false;
            // The playlist load binding is dropped together with the cache service.
            Radio168755.this.playlistLoadTask = null;
        }
    };

    /**
     * Builds the share text for one item: title with artist, album and year in parentheses, plus
     * the uri when it is shareable; with no title it falls back to the uri or an empty string. The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem == null) {
            text = "";
        } else {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are listed, comma-separated. Example: title Song, artist
                // Ann, no album, year 1999 gives "Song (Ann, 1999)"; only an album gives "Song
                // (Album)"; none of the three leaves "Song" with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The space is added only before a non-empty text; on this branch text always
                // starts with the non-empty title.
                if (audioItem.hasShareableUri()) {
                    text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
            } else {
                // With no title the uri alone is used, and a null or empty uri becomes the empty
                // string, so format never receives null.
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Entry point for setting a track as a device sound once system-settings access is in place.
     * It stores the request first because the rationale dialog and the permission result arrive
     * later. If storage permission is already granted it acts at once; otherwise it asks, showing
     * a rationale first when the system says one is due, and onRequestPermissionsResult finishes
     * the job.
     */
    private void setSoundWithPermission(final int requestCode, final int position) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackPosition = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when writing to external storage is
        // allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; showConfirmDialog passes
                        // this listener to both buttons. Only the positive button continues, using
                        // the stored request type as the request code so
                        // onRequestPermissionsResult can map it back.
                        switch (which) {
                            case -2:
                                Radio168755.this.pendingPermissionType = -1;
                                Radio168755.this.pendingTrackPosition = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio168755.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio168755.this.pendingPermissionType);
                                return;
                            default:
                                Radio168755.this.pendingPermissionType = -1;
                                Radio168755.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio168755.this.pendingPermissionType = -1;
                        Radio168755.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request code 3 (alarm) becomes sound type 4 because getSoundTypeName names 4 as the
            // alarm sound and throws for 3.
            switch (requestCode) {
                case 1:
                    setSoundForTrack(position, 1);
                    break;
                case 2:
                    setSoundForTrack(position, 2);
                    break;
                case 3:
                    setSoundForTrack(position, 4);
                    break;
            }
            // The request was carried out immediately, so nothing is left pending.
            this.pendingPermissionType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver rebuild the playlist through reloadPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.action.LOAD", null, this, Radio168755_PlaylistManager.class);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168755_playlist.json");
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True only for a non-null uri that differs from the last stream recorded as failing; a null
     * uri gives false.
     */
    private boolean isDifferentFromLastHtml(String str) {
        return str != null && !str.equals(this.lastFetchedHtml);
    }

    /**
     * Fills the track info fields from the item and optional listener stats and shows dialog 2.
     * Task and pending item are cleared first so the progress dialog is no longer treated as busy;
     * the UI work is posted to the handler so it runs on the main thread whatever thread delivered
     * the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one.
                    Radio168755.this.removeDialog(3);
                    String shoutcastText = "";
                    // With no stats (null, or the empty() value compared by reference) the dialog
                    // shows the item's title only and no stats section.
                    if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                        Radio168755.this.trackInfoTitle = audioItem.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed under the item title
                        // after a blank line.
                        if (listenerStats.getSongTitle().length() > 0) {
                            Radio168755.this.trackInfoTitle = audioItem.title + property + property + listenerStats.getSongTitle();
                        } else {
                            Radio168755.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (a non-zero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // line separator.
                        shoutcastText = Radio168755.this.getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio168755.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)}) + property + Radio168755.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(listenerStats.peakListeners)}) + property + Radio168755.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(listenerStats.maxListeners)}) + property + Radio168755.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(listenerStats.bitrate)});
                    }
                    Radio168755.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those three sections.
                    Radio168755.this.trackInfoArtist = "";
                    Radio168755.this.trackInfoAlbum = "";
                    Radio168755.this.trackInfoYear = "";
                    Radio168755.this.trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top; only a saved offset from recreation
                    // scrolls it elsewhere.
                    Radio168755.this.trackInfoScrollY = 0;
                    Radio168755.this.showingTrackInfo = true;
                    Radio168755.this.showDialog(2);
                    Radio168755.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, so it has to tell them apart by the which
     * argument; back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Used when the app may not write system settings. It stores the pending request and asks for
     * confirmation; on OK it opens the system's manage-write-settings screen for this package with
     * request code 50, and onActivityResult resumes the request if access was granted.
     */
    private void requestWriteSettingsWithPermission(final int requestCode, final int position) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio168755.this.pendingPermissionType = -1;
                        Radio168755.this.pendingTrackPosition = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        Radio168755.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio168755.this.pendingPermissionType = -1;
                        Radio168755.this.pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio168755.this.pendingPermissionType = -1;
                Radio168755.this.pendingTrackPosition = -1;
            }
        });
    }

    // Keeps the service's playlist and the given playlist pointing at the same current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service still holds a different copy of the same playlist, the current track is
        // carried over into the new one: the service's index is used if it still points at the
        // service's current item, otherwise the item is searched in the new playlist by item and
        // then by uri. Example: service index 4 is stale and the playing item now sits at 6, so
        // indexOf gives 6. An unrelated service playlist makes the method return without handing
        // anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one that no longer points at the playing item, cannot be
                    // trusted; with no current item there is nothing to look up and the index
                    // becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the new playlist leaves its current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service held no playlist at all, in which case the new one is
            // handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False with no bound cache service or an empty file name; otherwise checks for a file at the
     * path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null or empty messages show nothing; setPlaylistMode and setRepeatMode receive null from the
     * options menu and so stay silent there.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(str);
            this.toast.show();
        }
    }

    /**
     * Colours the control icons and text. A color of -1 means none was given, so it is taken from
     * the toolbar theme attribute; if that attribute is missing, baseTextColor keeps its previous
     * value. themedTextColor is a tint derived from the base colour, while the views themselves
     * get baseTextColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                this.baseTextColor = color;
            }
        } else {
            this.baseTextColor = color;
        }
        this.themedTextColor = this.baseTextColor;
        int toolbarStyleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            this.themedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), this.baseTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon's pixels in the colour while keeping their alpha, so the icon
            // shape is kept.
            playView.setColorFilter(this.baseTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.baseTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.baseTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.baseTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.baseTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone (type 1), that the device has telephony;
     * each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setSoundForTrack(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), 1).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), 1).show();
    }

    private void setTimeText(String str) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(str);
        }
    }

    /**
     * Sets the index on the activity's playlist before handing it over, so the service receives it
     * already positioned. Playback starts only when the adapter has an item at that position and a
     * service reference exists; the play intent carries the track index. If the service is not
     * bound, the same intent is used to bind and onServiceConnected refreshes the UI.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next updateNowPlayingUi rewrite the title
            // from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so onSaveInstanceState can still
     * save it.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then persists it with commit so getPlaylistMode sees it at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String str) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (str == null || str.length() <= 0) {
            return;
        }
        showToast(str);
    }

    /**
     * Same pattern for the repeat mode, except that the service receives it through setRepeatMode
     * rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str == null || str.length() <= 0) {
            return;
        }
        showToast(str);
    }

    /**
     * Only 1, 2 and 4 have names; 3 and any other value throw IllegalArgumentException, so callers
     * have to convert the alarm request code before calling.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist description (path, shuffle mode from getPlaylistMode, repeat OFF, owner class) is
     * stored as the manager's current playlist first, because the EXPAND intent carries only
     * resource ids and the file name. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED or an ERROR status; the refresh animation runs until one of those arrives.
     */
    private void reloadPlaylist() {
        Intent expandIntent = new Intent("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168755_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio168755/radio_playlist_594675_389039_168755";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio168755_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168755_track_files);
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168755_track_titles);
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168755_track_descriptions);
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168755_track_types);
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168755_playlist.json");
        expandIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the row saved
     * by savePlaybackState, then performs any pending one-time auto-play with the same rules as
     * onServiceConnected. Without a service nothing is consumed, so onServiceConnected can still
     * perform the auto-play later.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168755));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing has been saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            // Cleared on both branches, and autoPlayTrack is cleared above as well, so each
            // request runs once.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference is used first. The playlist and then the service are asked only when
     * no mode has been saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Enum.valueOf throws for a saved name that is not a ShuffleMode constant and never
        // returns null, so a null mode here means nothing was saved.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            // SEQUENTIAL is the final fallback when there is no saved mode, no playlist and no
            // service.
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity-private preferences; findFirstCompletelyVisibleItemPosition returns -1 when no row
     * is fully shown, which is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs the activity's one, whatever the
     * player state; most UI updates and broadcasts are gated on it so another playlist's playback
     * does not change this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Visibility 0 (VISIBLE) is forced after stopping so a blink tick cannot leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinkAnimator != null && this.timeCurrentView != null) {
            this.blinkAnimator.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request, so refreshAnimating means "still to start" rather than "running".
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshAnimating = pending;
    }

    /**
     * Puts the seek bar and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Only acts when the service holds this playlist. The title is taken from the service only
     * when the cached title view is null; a position of -1 shows 0:00, and while playing the
     * progress updater is scheduled to tick one second later.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the player is playing this
     * playlist. 8 is View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.action.SAVE", null, this, Radio168755_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168755_playlist.json");
        Radio168755_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (this.blinkAnimator != null) {
            this.blinkAnimator.start();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes. Track info (group 6) is offered only for a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168755_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen. If access was granted and a request
        // is pending, it resumes through setSoundWithPermission, which may still ask for storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1) {
                    setSoundWithPermission(this.pendingPermissionType, this.pendingTrackPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.indicator_repeat:
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A null playlist or repeat mode counts as OFF, so the first tap turns on
                // ONE_TRACK; the cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            case R.id.indicator_shuffle:
                // The toggle reads getPlaylistMode, so the saved preference decides the current
                // state before the playlist does.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.next:
                // When the service plays this playlist the service skips; otherwise only the local
                // index moves and the list is redrawn to show the new current row, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            // Plays the playlist's current index, or 0 without a playlist; unlike playTrack it
            // neither checks the adapter nor binds, so it does nothing until a service reference
            // exists.
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            // Mirrors next: the service skips back when playing this playlist, otherwise the index
            // moves locally and the list is redrawn.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu and the group id selects the
     * action; id -1 goes to the superclass. Groups whose allow flag is off fall out of the switch,
     * which still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.allowRingtone) {
                    // Access to system settings is sorted out first; storage permission is then
                    // handled inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsWithPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsWithPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsWithPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // A zero-length text falls back to the station label for themeId.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{StationLabels.getLabel(this, this.themeId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // matching metadata or stats task.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a non-stream track and plays it when done. The play request is wrapped in
            // a PendingIntent with the track index, player type 3, playlist id, manager prefix,
            // title and a pending load intent for the saved playlist. Each PendingIntent gets a
            // fresh request code from IdGenerator so it does not match an earlier equal one. A
            // bound cache service receives it directly; otherwise a DOWNLOAD intent with AUTOPLAY
            // carries it.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168755_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio168755_PlaylistManager.createLoadIntent(this, "Radio168755_playlist.json");
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast and nothing is downloaded.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without playback, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the case falls out of the
                // switch.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause here and stop in group 17 act only when the row is the current track of
                // the playlist the service holds.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Resets the saved progress of the row to 0. For the service's current track the
            // player position is reset as well; otherwise only the cache entry changes, and only
            // when the cache service is bound. The list is redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides one-time auto-play and starts
     * getting the playlist. An expandable playlist is requested from the manager service and
     * arrives later by broadcast; otherwise it is built from the resource arrays at once. If the
     * manager is already busy, no new request is made and only the refresh animation is resumed
     * when it is expanding.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168755_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            // If inflation yields no view the stub is hidden (8 is GONE).
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, which lets it
        // skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Replaced only while it is still unset.
        if (this.themeId == -1) {
            this.themeId = StationLabels.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFetchedHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch running at save time counts as restoring track info, which makes an
            // expandable playlist's load request below use a maximum age of 0.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is put back on screen before the service has connected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A refresh animation that had not started yet is restored so onCreateOptionsMenu can
            // start it.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch intent's AutoPlayTrack is honoured only on a fresh start, not on
            // recreation, so a rotation does not restart playback.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Generic auto-play of track 0 applies only to a fresh start that did not come from the
        // notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        if (!Radio168755_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168755_track_types, R.array.Radio168755_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is 86,400,000 ms; while the track info dialog is showing or being
                // restored the request passes 0 instead.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio168755/radio_playlist_594675_389039_168755";
                // fromResources fills the expander from the four resource arrays before the modes
                // are set on it.
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio168755_track_files, R.array.Radio168755_track_titles, R.array.Radio168755_track_descriptions, R.array.Radio168755_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                this.playlist = loadedExpander.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start both flags are recomputed; on recreation they came from the
                // bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168755_track_types, R.array.Radio168755_track_files);
            }
            if (Radio168755_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null here, so this only records the request for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
        // applies the swatch colour later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. The inflated info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag keeps a closed dialog from being reopened after
                        // recreation.
                        Radio168755.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio168755.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog so a later request builds it fresh; with no task running nothing
                        // happens.
                        if (Radio168755.this.trackInfoTask != null) {
                            Radio168755.this.trackInfoTask.cancel(true);
                            Radio168755.this.trackInfoTask = null;
                            Radio168755.this.pendingTrackItem = null;
                            Radio168755.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon. The
     * refresh item is kept only when needRefreshAction is set and is remembered in
     * refreshMenuItem, and a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and the blink timer and drops the service reference; unbinding and
     * receiver removal already happen in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinkAnimator != null) {
            this.blinkAnimator.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the reload so refreshTrackList can return to
                // it.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With a loaded track the service's now-playing text is used, unless it is the
                // no_track placeholder, followed by the item's uri when it is shareable. Without
                // one the playlist's current item is used, and an empty result falls back to the
                // station label.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationLabels.getLabel(this, this.themeId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem) ? true : false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list can scroll back to the same row next time.
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2 each section (artist, album, year, stats, description) shows its heading,
     * divider and text only when the value is non-empty, with 0 as VISIBLE and 8 as GONE. For
     * dialog 3 it starts the fetch for pendingTrackItem, choosing a stats task for live streams
     * and a metadata task for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                            // Posted so it runs after the description has been laid out; scrolling
                            // an unmeasured ScrollView may have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio168755.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns here to skip the branch below that hides the description.
                        return;
                    }
                    return;
                }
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
            return;
        }
        if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Streams not recorded as failing are queried for listener stats; a recorded
                    // one goes straight to the dialog with empty stats.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(ListenerStats listenerStats) {
                                Radio168755.this.showTrackInfo(audioItem, listenerStats);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // A stream whose server gives no stats is not queried again;
                                // onResult follows with empty stats.
                                if (code != StreamInfoTask.ERROR_IO) {
                                    Radio168755.this.lastFetchedHtml = url;
                                }
                            }
                        });
                        // Kept so the progress dialog's cancel handler and onDestroy can cancel
                        // it.
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoListener onResult = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        // Tags that could not be read leave the item's values as they are.
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        final String description = null;
                        if (artist != null) {
                            audioItem.artist = artist;
                        }
                        if (album != null) {
                            audioItem.album = album;
                        }
                        if (year != null) {
                            audioItem.year = year;
                        }
                        if (description != null) {
                            audioItem.description = description;
                        }
                        Radio168755.this.showTrackInfo(audioItem, null);
                    }
                };
                // Assets are opened through the AssetManager and read by AssetMetadataTask; other
                // items are read from their uri by StreamMetadataTask.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(onResult);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder songs and uri a.mp3 open songs/a.mp3; a null or empty
                        // folder opens the uri as given.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio168755.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamMetadataTask = new StreamMetadataTask(onResult);
                this.trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(audioItem.uri);
                return;
            }
            // With no item to fetch the progress dialog is removed, posted so it runs after this
            // preparation returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio168755.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; grantResults[0] == 0 is
     * PERMISSION_GRANTED, and an empty result (an interrupted request) counts as denied. Code 3
     * maps to sound type 4, and the pending fields are cleared for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundForTrack(this.pendingTrackPosition, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundForTrack(this.pendingTrackPosition, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundForTrack(this.pendingTrackPosition, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists the playlist is refreshed on returning to the screen: an EXPANDED
     * status expands again, a SAVED one loads with a one-day age limit, and other statuses leave
     * it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168755_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The scroll offset is captured from the live dialog
     * only while it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless already bound or
     * binding, registers the three local receivers once each, and refreshes the UI; that refresh
     * does nothing until a service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Radio168755_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds only a completed binding; both flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are looked up again after the stop, and the refresh animation is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their background; the text
     * colour is passed on even when it is -1, which makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean keepAlive = true;
    /**
     * Track index requested by the launch intent; -1 means none. Consumed once by
     * onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate for a fresh start not from the notification; cleared once the generic
     * auto-play has been decided.
     */
    private boolean autoPlayPending;
    /**
     * Updates the seek bar and time text from the service position and reschedules itself one
     * second later while playing, so the loop ends on its own when playback stops or the service
     * reference is gone. It posts on the seek bar when one is cached, otherwise on the time view;
     * a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio168755.this.audioService == null) {
                return;
            }
            if (Radio168755.this.seekBar != null) {
                int position = Radio168755.this.audioService.getPosition();
                if (position != -1) {
                    Radio168755.this.seekBar.setProgress(position);
                    Radio168755.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio168755.this.seekBar.setProgress(position);
                    Radio168755.this.setTimeText("0:00");
                }
                if (Radio168755.this.audioService.isPlaying()) {
                    Radio168755.this.seekBar.postDelayed(Radio168755.this.progressUpdater, 1000L);
                    return;
                }
                return;
            }
            int position = Radio168755.this.audioService.getPosition();
            if (position != -1) {
                Radio168755.this.setTimeText(TimeFormatter.format(position));
            } else {
                Radio168755.this.setTimeText("0:00");
            }
            if (Radio168755.this.audioService.isPlaying()) {
                Radio168755.this.timeCurrentView.postDelayed(Radio168755.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles the player's local broadcasts, ignoring all of them unless the service holds this
     * playlist. State changes update buttons, blinking and progress and redraw the list; position,
     * now-playing text and error broadcasts update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio168755.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the STATE extra is missing or is not a constant
                // name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Radio168755.this.audioService != null) {
                            Radio168755.this.setTrackTitle(Radio168755.this.audioService.getNowPlayingText());
                        }
                        // The pause button appears already while preparing, and the time is reset
                        // to zero for the new track.
                        Radio168755.this.updatePlayPauseButtons(true);
                        Radio168755.this.stopBlinking();
                        if (Radio168755.this.seekBar != null) {
                            Radio168755.this.seekBar.setProgress(0);
                        }
                        Radio168755.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio168755.this.resetProgress();
                        Radio168755.this.updatePlayPauseButtons(false);
                        Radio168755.this.stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (Radio168755.this.statusText != null && !Radio168755.this.statusText.equals(Radio168755.this.getString(R.string.no_track))) {
                            Radio168755.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio168755.this.updateNowPlayingUi();
                        Radio168755.this.updatePlayPauseButtons(true);
                        Radio168755.this.stopBlinking();
                        break;
                    case Paused:
                        // Only Paused starts the blink; Preparing, Stopped and Playing stop it.
                        Radio168755.this.updatePlayPauseButtons(false);
                        Radio168755.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing row's indicator follows
                // the player.
                RecyclerView.Adapter adapter = Radio168755.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio168755.this.seekBar != null) {
                    // Defaults to 0 when the extra is missing; the seek bar is moved only when it
                    // has been looked up.
                    int seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    Radio168755.this.seekBar.setProgress(seekPosition);
                    Radio168755.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                Radio168755.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as no_track; while stopped, a new text is blanked unless
                // the title already shows no_track, matching the Stopped handling above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio168755.this.audioService != null && Radio168755.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio168755.this.statusText != null
                            && !Radio168755.this.statusText.equals(Radio168755.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio168755.this.getString(R.string.no_track);
                }
                Radio168755.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Together the two tests match only ERROR broadcasts; a non-null message replaces the
            // title.
            if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio168755.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's one,
     * NOT_LOADED triggers an expand from resources, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded) {
                // Checked before the playlist is replaced, so it compares the service against the
                // old playlist: a service holding none or the old one is given the new one.
                if (Radio168755.this.audioService != null
                        && (Radio168755.this.audioService.getPlaylist() == null || Radio168755.this.audioService.getPlaylist().isSameAs(Radio168755.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio168755.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio168755_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio168755.this.playlist = loadedPlaylist;
                    // Repeat is forced to OFF and shuffle is taken from getPlaylistMode, so the
                    // saved shuffle choice wins over what the file held.
                    Radio168755.this.playlist.repeatMode = repeatMode;
                    Radio168755.this.playlist.shuffleMode = playlistMode;
                    Radio168755.this.syncServicePlaylist(Radio168755.this.playlist);
                    Radio168755.this.refreshTrackList();
                    // The loaded playlist is saved straight back with these modes.
                    Radio168755.this.savePlaylist();
                    if (updateService) {
                        Radio168755.this.audioService.setPlaylist(Radio168755.this.playlist);
                        Radio168755.this.audioService.playerType = 3;
                    }
                    // After the hand-over the UI reflects the service, and a player paused on this
                    // playlist starts the blink.
                    Radio168755.this.updateNowPlayingUi();
                    if (Radio168755.this.audioService != null && Radio168755.this.isCurrentPlaylistPlaying()
                            && Radio168755.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio168755.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy could not be loaded, so the playlist is rebuilt from the resource
                // arrays.
                Radio168755.this.reloadPlaylist();
                return;
            }
            // Same adoption as for a loaded playlist, without saving back (the expand request
            // already saves) and without the blink check; the refresh animation then stops.
            if ("com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio168755.this.audioService != null
                        && (Radio168755.this.audioService.getPlaylist() == null || Radio168755.this.audioService.getPlaylist().isSameAs(Radio168755.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio168755.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio168755_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio168755.this.playlist = expandedPlaylist;
                    Radio168755.this.playlist.repeatMode = repeatMode;
                    Radio168755.this.playlist.shuffleMode = playlistMode;
                    Radio168755.this.syncServicePlaylist(Radio168755.this.playlist);
                    Radio168755.this.refreshTrackList();
                    if (updateService) {
                        Radio168755.this.audioService.setPlaylist(Radio168755.this.playlist);
                        Radio168755.this.audioService.playerType = 3;
                    }
                }
                Radio168755.this.stopRefreshAnimation();
                return;
            }
            // Together the tests match only ERROR broadcasts; STATUS names a PlaylistStatus,
            // PlaylistStatus.valueOf throws for any other name, and only ERROR_EXPANDING has an
            // effect here.
            if (!"com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.popularacudedicatii.Radio168755.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio168755.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Background pass that reconciles each playlist item's cache entry with the files on disk, the
     * cache settings and the player, returning true when any entry changed so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Has to be assigned before execute; doInBackground reads the activity's playlist and
         * services through it on a background thread.
         */
        Radio168755 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service the pass changes nothing and returns
            // false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds this playlist its current item is compared with each
                    // row; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone.
                                    if (!(cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries are queued again if they
                                // are downloadable and not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and counts as changed on every pass in
                            // those states.
                            if (isServicePlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    AudioCacheService cacheService;
                                    CacheItem.CacheState newState;
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemStatus(uri, newState);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file reconciliation runs; entries unknown
                    // to the cache or needing no change are skipped, and all others count as
                    // changed.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // No redraw happens after cancellation or when nothing changed.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
