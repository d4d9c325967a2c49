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
 * The radio activity.
 *
 * This activity shows the list of radio tracks of its playlist together with player controls.
 * Tracks may be shared, shown with their track info, cached, and set as ringtone, notification
 * sound or alarm sound.
 */

public class Radio168760
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean StreamShowsProgress = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable hands it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    // dialog ids
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Shown by the track info menu entry. onCreateDialog builds an indeterminate progress dialog
     * for it and onPrepareDialog starts the metadata task, whose result path removes it and shows
     * DIALOG_TRACK_INFO_ID instead.
     */
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;

    // context menu groups
    private static final int ITEM_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each value is the group id of a context menu entry, while the entry's item id is the
     * playlist position, so onContextItemSelected switches on the group and indexes the playlist
     * with the item id.
     */
    private static final int ITEM_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int ITEM_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int ITEM_MENU_GROUP_SHARE = 4;
    private static final int ITEM_MENU_GROUP_INFO = 6;
    private static final int ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_MENU_GROUP_DOWNLOAD = 12;
    private static final int ITEM_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_MENU_GROUP_PLAY = 14;
    private static final int ITEM_MENU_GROUP_NEW_PLAY = 15;
    private static final int ITEM_MENU_GROUP_PAUSE = 16;
    private static final int ITEM_MENU_GROUP_STOP = 17;
    private static final int ITEM_MENU_GROUP_CANCEL = 18;
    private static final int ITEM_MENU_GROUP_DELETE = 19;

    /**
     * Text shown in the track info dialog. setTrackInfo fills these fields, onPrepareDialog copies
     * them into the inflated view and hides any row whose text is null or empty, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean audioCacheBound;
    /**
     * Set by cacheServiceConnection and null until it connects. The download and delete actions
     * call it directly when present and otherwise fall back to start intents aimed at
     * AudioCacheService; cancel-download and CacheSyncTask do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; onStart registers the three receivers through it and onStop
     * unregisters them, so these broadcasts stay within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its background loop checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false by onPause.
     */
    private boolean retainingInstance;
    // permission request codes
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position, both -1 when nothing is pending. They are set before any permission round trip
     * because the answer arrives later in onRequestPermissionsResult or onActivityResult, and the
     * type also serves as the runtime permission request code. Neither field is saved in the
     * bundle, so a recreated activity loses the request.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Looked up lazily with findViewById and cached; onCreate makes this activity their click
     * listener, and updatePlayPauseButtons keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and restored in onCreate, and the service receiver compares it with the no_track
     * string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set. Most controls check it for null first, so they do nothing until the first
     * connection.
     */
    private AudioService audioService;
    /**
     * The list this activity shows. It is built from resources in onCreate or replaced wholesale
     * by PlaylistManagerReceiver, and onServiceConnected may swap in the very instance the service
     * holds. Comparing it with the service's list through isSameAs tells whether the service is
     * playing this activity's tracks.
     */
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Only resetProgress looks the seek bar up, and onStop clears it; while it is null the
     * progress code updates just the time label.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker and stopBlinking skip their work while
     * it is null.
     */
    private TextView currentTimeView;
    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the text of the
     * toast on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarColors
     * overwrites it, and keeps the existing value only when it is passed -1 and the toolbar theme
     * attribute does not resolve.
     */
    private int primaryColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from primaryColor by applyToolbarColors, then replaced by ThemeUtils.getTintColor of it
     * when the toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop's unbind.
     * serviceBindRequested marks a bindService call already made, so onStart skips binding while a
     * connection is pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    // restrictions
    private boolean ringtoneAllowed = false;
    /**
     * These gates decide which context menu entries exist and whether their handlers act. As
     * initialized, the ringtone, notification and alarm entries are left out of the context menu
     * and sharing is offered.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    // label blinker
    private boolean labelVisible = false;
    /**
     * Created by the thread that constructs the activity, the main thread, so runnables posted
     * from the metadata task callbacks run where dialogs can be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Station label id, -1 until onCreate loads the StationLabels default; the share actions use
     * its label when no track text is available.
     */
    int listenerTheme = -1;
    /**
     * True when the track resources describe a list the playlist manager must load or expand. It
     * decides between the manager path and the direct resource build in onCreate, gates reloading
     * in onRestart and saving in onStop, and is kept in the bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks to play track 0 once both the playlist and the service are ready; set only on a fresh
     * start that did not come from a notification tap. An explicit autoPlayTrackIndex wins and
     * clears this flag too.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state. onServiceConnected and refreshPlaylistAdapter each consume it, whichever first
     * runs with both a playlist and a bound service, and reset it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the bound audio service. onServiceConnected reconciles the activity's playlist with
     * the service's and honors any pending autoplay request.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service object comes out of the binder's serviceReference; the checks below
            // tolerate a null result, leaving the activity as if unbound apart from serviceBound.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            showProgress();
            // Title, time and play/pause state are refreshed as soon as the service is reachable,
            // because the same call in onStart runs before this asynchronous connection on a first
            // bind.
            updateNowPlayingUi();
            // A service already paused on this activity's list makes the time label blink now
            // rather than at the next STATE_CHANGED broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && AudioService.PlayerState.Paused
                    == audioService.getState()) {
                // since service is paused, start blinking now
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // A non-empty service list that isSameAs ours is adopted as the activity's own
                // instance and given to the adapter, so both sides share one current index and
                // player state. A non-empty but different list is left in the service, so playback
                // started elsewhere continues.
                Playlist listToCheck = audioService.getPlaylist();

                // update the playlist, if it exists and is different
                if (listToCheck != null && listToCheck.size() != 0) {
                    if (playlist.isSameAs(listToCheck)) {
                        playlist = listToCheck;
                        audioService.playerType = 3;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter alistAdapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (alistAdapter != null) {
                            alistAdapter.setPlaylist(listToCheck);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();

                // The explicit index plays only when the service is stopped, or paused on a
                // different list; && binds tighter than ||, so the test is stopped || (paused &&
                // !sameList). Example: service paused on this same list gives no restart and the
                // request is dropped; service paused on another list starts track
                // autoPlayTrackIndex. The return skips the autoPlayPending branch, which is
                // cleared here as well.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Same rule for the first-start request, with track 0; the flag is cleared whether
                // or not playback starts.
                if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }

    };
    /**
     * Connection for the cache service; on connect it records the service so the download, delete
     * and cancel actions in onContextItemSelected can call it directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();
            audioCacheBound = true;
            // The cache service is given "audio_cache.dat" first and then asked to load and merge
            // this activity's "Radio168760_cache.dat", in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168760_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheService = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick shows or hides currentTimeView according to labelVisible and then flips the flag,
     * so successive ticks alternate. stopBlinking forces the label visible afterwards because a
     * tick may have left it hidden.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE
                        : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /*
        Periodically updates the progress while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second on the seek bar's or label's message queue and reposts itself
            // only while audioService.isPlaying(); after a pause or stop the chain ends until
            // updateNowPlayingUi posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int iPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known; the label then reads 0:00
                    // and the bar is given -1, which SeekBar clamps to its minimum.
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTimeText(formatTime(iPosition));
                    } else {
                        seekBar.setProgress(iPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // no seek bar, just print text
                showProgress();
                // Without a seek bar only the label changes; setCurrentTimeText has just looked
                // currentTimeView up, and the repost goes through that view.
                int iPosition = audioService.getPosition();
                if (iPosition != -1) {
                    setCurrentTimeText(formatTime(iPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private CacheBinding cacheService;
    /**
     * Whether the toolbar keeps its refresh item: true for an expandable playlist, saved in the
     * bundle and read by onCreateOptionsMenu.
     */
    private boolean refreshNeeded;
    /**
     * A refresh spinner was requested while refreshMenuItem was null; onCreateOptionsMenu starts
     * it once the item exists, and hideRefreshProgress clears it.
     */
    private boolean refreshInProgress;
    /**
     * True while the track info dialog should be on screen. OK or cancel clears it,
     * onPrepareDialog fills the dialog only while it is set, and it is saved in the bundle.
     */
    boolean trackInfoShowing;
    /**
     * View inflated by onCreateDialog for the track info dialog; onPrepareDialog writes into it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved in the bundle so a recreated activity can
     * start the fetch again, and cleared once results arrive or the fetch is cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose stats request failed with an error other than ERROR_IO;
     * isNewBadHtml makes later info requests for that uri skip the stats task. Saved in the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog; zeroed for each new result, read while the dialog shows
     * when state is saved, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Toolbar refresh item, kept only when refreshNeeded; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Cached title view. playTrackAt and onStop set it back to null, and updateNowPlayingUi writes
     * the service's title only while it is null, which is how a newly started track's title gets
     * shown.
     */
    private TextView trackTitleView;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Formats the specified item into a single readable string.  It takes into account which
     * fields are non-empty, and only displays those.
     *
     * @param currentItem The item to be formatted.
     * @return The "listening to" text for the item.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        // build now playing text
        String playingItem = "";
        // Example: title "Song", artist "Band", no album, year "1999" and a shareable uri u yield
        // "Song (Band, 1999) u". Only non-empty fields appear, joined by ", " inside one pair of
        // parentheses, and with none of them the parentheses are left out.
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                boolean hasSharableUrl = currentItem.hasShareableUri();
                if (hasSharableUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                playingItem = title;
            } else {
                // Without a title the uri alone is used, and artist, album and year are ignored
                // even when present.
                title = currentItem.uri;
                if (title != null && title.length() > 0) {
                    playingItem = currentItem.uri;
                }
            }
        }
        // Even an empty playingItem goes through the listening_to format, so a null item still
        // yields the formatted string around an empty value.
        String listeningToText = getString(R.string.listening_to, playingItem);
        return listeningToText;
    }

    /**
     * Called after this host activity completes a call to
     * {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     *
     * @param requestCode  The same request code passed as parameter to the permissions request call.
     * @param permissions  The requested permissions.
     * @param grantResults The approved/denied state of each requested permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types that checkPermissionAndSetSound passed to
        // requestPermissions; any other code belongs to the superclass.
        boolean callSuper = false;
        switch (requestCode) {
            case 1:
                // Only the first result is read because a single storage permission was requested;
                // an empty result array, as for an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                callSuper = true;
                break;
        }
        if (callSuper) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Called when the user leaves this activity; nothing is done here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks permission and responds accordingly.
     *
     * @param soundType The type of sound to be set (1 ringtone, 2 notification, 3 alarm).
     * @param position  The ring tone item position.
     */
    private void checkPermissionAndSetSound(final int soundType, int position) {
        // save the sound type and position
        pendingPermissionType = soundType;
        // Both values are stored before branching because the permission paths finish later, in
        // callbacks that read them back.
        pendingPermissionPosition = position;
        // verify write permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted, ask for it
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType doubles as the request code, which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio168760.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other, abandons the request.
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside cancels the dialog without any button, so the pending
                // request is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                // creates and shows the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio168760.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // permission granted, go ahead and save the ring tone
            switch (soundType) {
                // Sound type to RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values do nothing.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
            }
            // The synchronous path consumed the request, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Loads the playlist, if necessary.
     *
     * @param maxAgeMillisecs The maximum age of the playlist stored on device in millisecs.
     */

    private void loadPlaylist(long maxAgeMillisecs) {
        // Sends a LOAD action to the playlist manager service with the stored file name and age
        // limit. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the activity expand the playlist from resources
        // instead.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.action.LOAD",
                null, this, Radio168760_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168760_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Show track info to user once it has been retrieved and mainHandler exists.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The fetch is complete, so pending state is dropped before posting; a recreation from
        // here on does not start another fetch.
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            // Dialog work is posted to mainHandler so it runs on the main thread whichever thread
            // delivers the task result.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the dialog so progress marker won't be showing
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    setTrackInfo(item, stats);
                    // A new result always opens scrolled to the top, and trackInfoShowing lets
                    // onPrepareDialog fill the view.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    boolean goodPage = isNewBadHtml(item.uri);
                }
            });
        }
    }

    /*
        Fills the track info fields from the specified item and listener stats.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String description;
        // ListenerStats.empty() is compared by identity and means no stats, so only the title is
        // shown.
        if (stats != null && stats != ListenerStats.empty()) {
            // Example: item title "Radio X" and song title "Band - Song" give "Radio X", two line
            // separators, then "Band - Song"; an empty song title leaves just "Radio X".
            String nl = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + nl + nl + stats.getSongTitle() : item.title;
            // The stats text has one line each for status (status not 0 reads as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            description = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
                    + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
                    + nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
                    + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        // embed shoutcast info
        trackInfoShoutcast = description;
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows; the
        // dialog shows the title, the stats text and the item's own description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
        Sets the shuffle mode and updates any necessary displays and local variables.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both the activity's list and the service's list get the mode, since they may be
        // different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        // save the mode in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                // Stored by enum name under PLAYLIST_MODE, which getPlaylistMode reads before any
                // in-memory list, so the choice also applies to lists built or expanded later;
                // commit writes synchronously.
                editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
                editPrefs.commit();
            }
        }
        // The options menu passes null and stays silent; the shuffle indicator passes a message
        // that is toasted.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
        Sets the repeat mode and updates any necessary displays and local variables.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode through setRepeatMode and the local list through its field;
        // the value is also saved under REPEAT_MODE by enum name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // save the mode in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks the page against the last bad one.
     *
     * @param htmlPage Candidate URL.
     * @return True if different, false if the same or null.
     */
    private boolean isNewBadHtml(String htmlPage) {
        // Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false; a null uri gives
        // false, so the stats request is skipped.
        return htmlPage != null && !htmlPage.equals(lastBadHtml);
    }

    /*
        Returns true iff a cached file exists at the specified path.
     */
    private boolean isCachedFileFound(String path) {
        // True only with a bound cache service and a non-empty path whose location from
        // getCachePath exists on disk; CacheSyncTask uses it to check cache flags against real
        // files.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /*
        Formats the specified position as time text.
     */
    private static String formatTime(int position) {
        // Delegates to TimeFormatter, the same formatter updateNowPlayingUi calls directly.
        return TimeFormatter.format(position);
    }

    private static boolean isDashboardEnabled() {
        return false;
    }

    private static boolean showProgress() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Every list delivered by the playlist manager gets this mode, so a loaded or expanded list
     * starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /*
        Shows the specified "confirm" dialog with OK and Cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; back or a touch outside
        // goes to cancelListener instead, so callers must clear pending state in both.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /*
        Updates the current Play/Pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // toggle play/pause
        boolean playing = isPlaying && isPlaylistPlaying();
        // Pause shows only while the service plays and holds this activity's list; otherwise play
        // shows, even if other audio is playing. Exactly one of the two buttons is visible
        // afterwards.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
        Displays a transient toast message with the specified text.
     */
    private void showToast(String message) {
        // Null or empty text is ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and reused, so each new message
                // replaces the previous text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
        Requests permission to write settings.  The user will respond via a pop-up.
     */
    private void requestWriteSettingsPermission(final int soundType, int position) {
        // save the sound type and position
        pendingPermissionType = soundType;
        // Stored first because the answer arrives in onActivityResult after the system settings
        // screen closes.
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package modify
                        // settings. onActivityResult receives request code
                        // PERMISSION_REQUEST_WRITE_SETTINGS, checks canWriteSettings and continues
                        // into the storage permission check.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        // response handled in onActivityResult()
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /*
        Sets the colors of the player for the toolbar based on the specified color,
        e.g. when the activity is created and swatch color is received.
     */
    private void applyToolbarColors(int newPrimaryColor) {
        // -1 means no color was supplied: the toolbar theme's text color is used, or, without that
        // theme attribute, the current primaryColor is kept.
        int toolbarPrimaryColor;
        if (newPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            } else {
                toolbarPrimaryColor = primaryColor;
            }
        } else {
            toolbarPrimaryColor = newPrimaryColor;
        }
        primaryColor = toolbarPrimaryColor;
        // calculate accent color
        accentColor = toolbarPrimaryColor;
        // get the current toolbar theme
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // The accent starts equal to the primary color and is replaced by the theme's tint of it
        // when the toolbar theme resolves.
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarPrimaryColor);
        }

        // update play button
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
        // primaryColor; views missing from the layout are skipped.
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // update pause button
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // update title
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        // update progress
        TextView progressTextView = (TextView) findViewById(R.id.time_current);
        if (progressTextView != null) {
            progressTextView.setTextColor(primaryColor);
        }
        // update stop button
        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
        Sets the specified item as the ring tone.  This file access is slow, so it is
        offloaded to a service.
     */
    private void setRingtoneFromItem(int position, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and phone service for ringtones. The first failing check shows a long toast
        // naming the problem, and nothing is started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(soundType));
                        Toast toast = Toast.makeText(Radio168760.this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // no ring tones for devices without phone service
                        boolean hasPhoneService = hasPhoneService();
                        // Only TYPE_RINGTONE needs phone service; notification and alarm sounds
                        // proceed on devices without it.
                        if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(Radio168760.this, msg, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // everything is good, set the ring tone
                            Intent intent = new Intent(Radio168760.this, SetRingtoneService.class);
                            // The file work happens in SetRingtoneService, given the item, the
                            // playlist's folder and the sound type; its RINGTONE_SET and ERROR
                            // broadcasts go to the SetRingtoneReceiver registered in onStart.
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(Radio168760.this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(Radio168760.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundType));
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /*
        Updates the current time text.
     */
    private void setCurrentTimeText(String currentTimeText) {
        // Looks the label up once and caches it; nothing happens when the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /*
        Plays the track at the specified position with the audio service.
     */
    private void playTrackAt(int position) {
        // The local list moves to the tapped position first, so the adapter can mark the row
        // before the service reports.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; a null adapter or item means nothing is played.
        // recyclerView is set in onCreate and is used here without a null check.
        PlaylistAdapter alistAdapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (alistAdapter != null) {
            item = alistAdapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // With no service object the tap has no effect. Otherwise the service receives
                // this activity's list on every play, replacing any other list it held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                // Playback starts through startService with the track index, so the service stays
                // started and can keep playing after onStop unbinds.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // the track title is displayed again as received
                trackTitleView = null;
                // Clearing trackTitleView above lets updateNowPlayingUi write the new title. When
                // not bound, the same play intent is used to bind again and the UI updates on
                // connection; when bound, the UI refreshes now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playbackServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /*
        Updates the specified track title.
     */
    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even without a view, so it can be saved and compared
        // later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns the name for the specified ring tone type.
     *
     * @param type A ring tone type constant from RingtoneManager.
     * @return A human readable ring tone name.
     */
    private String getRingtoneTypeName(int type) {
        // Maps RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and the callers here pass only the three RingtoneManager
        // constants.
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Returns the tracking event name for this class.  The event name is the activity type, lower-cased,
     * with "_event" appended.
     *
     * @return The current event name.
     */
    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*
        Expands the playlist for the current activity.
     */
    private void expandPlaylist() {
        // Builds the playlist description and stores it as the manager's current playlist before
        // the EXPAND intent is sent, then passes the resource array ids for files, titles,
        // descriptions and types plus the save-after-expanding flag. The result arrives as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio168760_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168760/radio_playlist_594675_389039_168760";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, so a saved preference wins over the current list.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio168760_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio168760_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio168760_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio168760_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio168760_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168760_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it;
        // it is deferred when the menu item does not exist yet.
        showRefreshProgress();
    }

    /*
        Updates the playlist adapter for the current playlist.
     */
    private void refreshPlaylistAdapter() {
        // Without a recycler view nothing here runs, the autoplay checks below included.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as item click and context menu
            // listener; later calls only swap its playlist.
            PlaylistAdapter alistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio168760);
            recyclerView.setAdapter(alistAdapter);
        } else {
            PlaylistAdapter alistAdapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (alistAdapter != null) {
                alistAdapter.setPlaylist(playlist);
            }
        }
        // restore the scroll position
        int defaultPosition = 0;
        // Scroll restores from listIndex in this activity's own preferences, written by
        // savePlaybackState; getPreferences is a different file from the one getPrefs opens.
        SharedPreferences rowPrefs = getPreferences(MODE_PRIVATE);
        if (rowPrefs != null) {
            defaultPosition = rowPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(defaultPosition);
            }
        }
        // Same autoplay rule as onServiceConnected, for a playlist that arrives after the service
        // connected; whichever of the two runs with both ready consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /*
        Returns the shared preferences for this app.
     */
    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity-private file that getPreferences returns.
        return getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
    }

    /*
        Returns the shuffle mode for the current playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the saved preference, else from the local playlist, else from the
        // service, else SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // Falls back from the saved name to the local list, then to the service, then to
        // SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode constant; setShuffleMode
        // stores only name() values. Example: saved "SHUFFLE" gives SHUFFLE whatever the lists
        // hold.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves current scroll position and current track if a playlist is active.
     */
    private void savePlaybackState() {
        // Called from onPause and before a refresh; nothing is saved before onCreate has made the
        // layout manager.
        if (layoutManager != null) {
            int defaultPosition = 0;
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos != RecyclerView.NO_POSITION) {
                defaultPosition = pos;
            }
            SharedPreferences rowPrefs = getPreferences(MODE_PRIVATE);
            if (rowPrefs != null) {
                SharedPreferences.Editor editor = rowPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", defaultPosition);
                    // With a playlist, its player state name and current index are stored next to
                    // the scroll position; commit writes synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
        Returns true iff this activity's playlist is the same as that of the audio service.
     */
    private boolean isPlaylistPlaying() {
        // Means the service holds a list isSameAs this activity's, not that audio is audible; a
        // paused or stopped service on this list also gives true.
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /*
        Returns true iff the device's WRITE_SETTINGS permission is enabled.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        // Below Build.VERSION_CODES.M there is no runtime write-settings check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /*
        Checks if the device has phone service.
     */
    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no phone service.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /*
        Stops the time label blinking and shows the label.
     */
    private void stopBlinking() {
        // The label is forced visible because the blinker may stop on its hidden phase; both steps
        // need currentTimeView.
        if (labelBlinker != null && currentTimeView != null) {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
        Starts the time label blinking.
     */
    private void startBlinking() {
        if (labelBlinker != null) {
            labelBlinker.start();
        }
    }

    /*
        Resets the seek bar and the current time text.
     */
    private void resetProgress() {
        // Looks the seek bar up when needed, then zeroes bar and label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*
        Hands the specified playlist to the audio service, keeping the service's current track.
     */
    private void mergePlaylist(Playlist playlist) {
        // Hands a new list to the service while keeping the service's current track. When the
        // service's list neither matches nor isSameAs the new one, it returns without touching the
        // service; with no service list, the new list is handed over as it is.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the current item is searched in the new list, first as
                    // an item and then by uri. Example: service playing uri u, new list holding u
                    // at index 2, current index becomes 2; not found gives -1 and the index is
                    // left alone.
                    int newPosition = serviceList.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(serviceList.getItem(newPosition), audioService.getCurrentItem())) {
                        // pick track that matches the service's current track, if it exists
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPosition = playlist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(newPosition)) {
                        playlist.setCurrentIndex(newPosition);
                    }
                }
                // The service's player state is copied so the rows draw the matching state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called when an item in the list is clicked or tapped.
     *
     * @param position The position in the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        // track analytics
        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Helper method for creating the context menu.
     *
     * @param contextMenu   The context menu for the selected item.
     * @param currentItemId The ID of the selected item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int currentItemId) {
        // The item id of every entry is the playlist position, read back by onContextItemSelected;
        // an invalid position gets no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(currentItemId)) {
                AudioItem currentItem = playlist.getItem(currentItemId);
                if (currentItem != null) {
                    contextMenu.setHeaderTitle(currentItem.title);
                    // Track info is offered for any non-null item; sound and share entries follow
                    // only when their gates allow.
                    contextMenu.add(ITEM_MENU_GROUP_INFO, currentItemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs phone service, matching the check in setRingtoneFromItem.
                if (ringtoneAllowed && hasPhoneService()) {
                    contextMenu.add(ITEM_MENU_GROUP_SET_RINGTONE, currentItemId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    contextMenu.add(ITEM_MENU_GROUP_SET_NOTIFICATION_SOUND, currentItemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    contextMenu.add(ITEM_MENU_GROUP_SET_ALARM_SOUND, currentItemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(ITEM_MENU_GROUP_SHARE, currentItemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /*
        Returns the activity title for analytics tracking.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio168760_activity_title);
        return result;
    }

    /**
     * Returns the activity type for analytics tracking.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /*
        Returns true if the subclass will handle setting the custom status bar colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the parent class names.
     *
     * @return The string array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity is considered a child or detail activity.
     *
     * @return true if the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activity is reachable.
     *
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent is reachable for the "material" key.
        boolean result = sharedHelper.isReachable(this, "material");
        return result;
    }

    /**
     * Returns whether to show toolbar.
     *
     * @return True to show the toolbar in this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }

    /*
        Handles the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: with the permission, the stored request
        // continues into the storage permission check; without it, the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; they are lost if the activity was recreated
                // meanwhile, as they are not saved.
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        // The superclass sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
        Called when the user presses the back button.
     */
    @Override
    public void onBackPressed() {
        // call the superclass method
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's list to the service and asks for its current index;
                // with no service object the button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // 0 when there is no playlist, otherwise whatever current index the list
                    // holds.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    // track analytics
                    String event = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send only the action, with no track index or list.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // If the service holds this list it moves to the previous track itself; otherwise
                // only the local index moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Next works the same way, with a MANUAL advance of the local list.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // cycle thru shuffle modes
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the
                    // saved preference decides the current state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle thru repeat modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing list or mode counts as
                // OFF.
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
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

    /*
        Handles selected context menu item clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries from this activity carry a playlist position as item id; -1 goes straight to the
        // superclass.
        int currentItemId = item.getItemId();
        if (currentItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case ITEM_MENU_GROUP_INFO: {
                // get information about this track
                if (playlist != null) {
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // that dialog starts the fetch.
                    AudioItem infoItem = playlist.getItem(currentItemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                break;
            }
            case ITEM_MENU_GROUP_SET_RINGTONE:
                // Sound entries first ensure the write-settings permission, through the system
                // screen if needed, then the storage permission, before setRingtoneFromItem runs.
                if (ringtoneAllowed) {
                    // request permission to set the ring tone
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, currentItemId);
                    } else {
                        requestWriteSettingsPermission(1, currentItemId);
                    }
                }
                break;
            case ITEM_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    // request permission to set the notification sound
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, currentItemId);
                    } else {
                        requestWriteSettingsPermission(2, currentItemId);
                    }
                }
                break;
            case ITEM_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    // request permission to set the alarm sound
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, currentItemId);
                    } else {
                        requestWriteSettingsPermission(3, currentItemId);
                    }
                }
                break;
            case ITEM_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(currentItemId);
                        if (currentItem != null) {
                            String shareBody = buildNowPlayingText(currentItem);
                            // An empty body is replaced by the listening_to text around the
                            // station label.
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, StationLabels.getLabel(this, listenerTheme));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case ITEM_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                // download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(currentItemId);
                    // Only downloadable items that are not live streams are downloaded.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Both PendingIntents get request codes from IdGenerator.next();
                        // PendingIntent.getService returns an existing PendingIntent when intent
                        // and request code match, so differing codes keep each download's play
                        // request separate.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        // The play intent names the track index, the playlist id, the playlist
                        // manager's action prefix and the title, plus a PendingIntent that loads
                        // the playlist file, so playback can start from the cache service's side
                        // once the download completes.
                        Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", currentItemId);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio168760_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio168760_PlaylistManager.createLoadIntent(this,
                                "Radio168760_playlist.json");
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent a toast reports the error and the menu event
                        // still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(serviceIntent);
                        }
                        // track analytics
                        String event = getEventName();
                        String category = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case ITEM_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(currentItemId);
                    // Queues the download without autoplay, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(queueItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", queueItem.uri);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case ITEM_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(currentItemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Both entries play the row through playTrackAt.
            case ITEM_MENU_GROUP_PLAY:
            case ITEM_MENU_GROUP_NEW_PLAY: {
                // play the current track
                playTrackAt(currentItemId);
                // track analytics
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this row is the service's current track on this
            // activity's list.
            case ITEM_MENU_GROUP_PAUSE:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_MENU_GROUP_STOP:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ITEM_MENU_GROUP_CANCEL: {
                if (audioService != null && playlist != null) {
                    boolean cancelled = false;
                    // For the current track on this list, playback is reset and, with a cache
                    // service, the row's progress is set to 0; other rows only get their progress
                    // reset, and only with a cache service. Rows redraw only when one of these was
                    // done.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(currentItemId), 0);
                        }
                        cancelled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(currentItemId), 0);
                        cancelled = true;
                    }
                    // refresh the adapter
                    if (cancelled) {
                        RecyclerView.Adapter alistAdapter
                                = recyclerView.getAdapter();
                        if (alistAdapter != null) {
                            alistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ITEM_MENU_GROUP_DELETE: {
                // remove the file from cache
                if (playlist != null) {
                    // Deletes the cached file through the bound service or with a DELETE intent.
                    AudioItem removeItem = playlist.getItem(currentItemId);
                    if (removeItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(removeItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", removeItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Groups not listed fall to the superclass; the handled ones return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the activity, its controls, and the playlist.
     *
     * @param savedInstanceState The state from the saved instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // superclass
        super.onCreate(savedInstanceState);
        // get the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Toolbar title comes from the same string used for analytics.
        setToolbarTitle(R.string.Radio168760_activity_title);
        // get widgets
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The radio controls layout goes into the music_controls stub; with NO_ID as inflated id,
        // ViewStub leaves the inflated root's own id in place.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // just one set of controls
        if (playButton == null) {
            // onClick tells these buttons apart by their view ids.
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
        // The recycler view is required; several methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // this is a performance improvement if the adapter is fixed size
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Default station label id for the share fallback text.
        if (listenerTheme == -1) {
            listenerTheme = StationLabels.getDefaultId(this);
        }
        boolean gettingTrackInfo = false;
        // Saved state restores the info dialog text, the pending fetch, the title and the refresh
        // flags.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // read track item out of bundle
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // need to initiate get task
            if (pendingTrackItem != null) {
                // A fetch in progress at save time also keeps the playlist from being reloaded by
                // age; see maxLoadAge below.
                gettingTrackInfo = true;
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
            // Refresh flags come back so onCreateOptionsMenu can rebuild the refresh item and its
            // spinner.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // check for fromNotification flag indicating the user tapped on notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only without saved state, so a recreated activity does not
            // replay it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // only autoplay the first time this activity is started
        autoPlayPending = false;
        // A notification tap suppresses the first-start autoplay.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }
        // check if the PlaylistManager is loading or expanding
        if (Radio168760_PlaylistManager.isLoadingOrExpanding(this)) {
            // A manager already loading or expanding will broadcast its result, so no new load
            // starts; a fresh start still works out whether the list is expandable and whether the
            // refresh item is needed.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168760_track_types,
                        R.array.Radio168760_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            // An expansion in progress shows the spinner, deferred when the menu is not built yet.
            if (Radio168760_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio168760_track_types, R.array.Radio168760_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // a day old playlist is reloaded, unless track info is being shown or retrieved
                long maxLoadAge = 0L;
                // The age limit is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; 0 is
                // passed while track info is showing or being fetched.
                if (!trackInfoShowing) {
                    if (!gettingTrackInfo) {
                        maxLoadAge = 86400000L;
                    }
                }
                loadPlaylist(maxLoadAge);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four resource arrays; refreshPlaylistAdapter shows
                // it and may autoplay when the service is already bound.
                expander.path = "Radio168760/radio_playlist_594675_389039_168760";
                expander = expander.fromResources(this, R.array.Radio168760_track_files,
                        R.array.Radio168760_track_titles, R.array.Radio168760_track_descriptions,
                        R.array.Radio168760_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // queue ads if necessary
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // get orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Initial colors come from the toolbar theme; onToolbarSwatchReady applies swatch colors
        // later.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout holding the music_controls stub and the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called by the Android system to create a dialog.
     *
     * @param id The id of the dialog.
     * @return A dialog instance that will be displayed by the system.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the system calls this once per id and reuses the dialog until
        // removeDialog discards it, calling onPrepareDialog each time it is shown.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(Radio168760.this);
                // A fresh view is kept in trackInfoView for onPrepareDialog and for saving the
                // scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio168760.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // OK and cancel both clear trackInfoShowing, so onPrepareDialog and
                            // onSaveInstanceState stop treating the dialog as open.
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                // handle OK button
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GET_TRACK_INFO_ID:
                // Indeterminate spinner while metadata loads; cancelling it cancels the running
                // task, forgets the item and removes the dialog.
                ProgressDialog logoutDialog = new ProgressDialog(this);
                logoutDialog.setMessage(getString(R.string.getting_track_info));
                logoutDialog.setIndeterminate(true);
                logoutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // abort the task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // don't display the details
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                return logoutDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Initializes the Activity's options menu.
     *
     * @param menu The Activity's options menu.
     * @return The result of the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar when shareMenuVisible, otherwise removed.
        if (shareMenuVisible) {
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
        // The refresh item survives only when a refresh is possible; a spinner requested earlier
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // start progress
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when delayed ads may be loaded.  Used to queue ads to this activity.
     */
    @Override
    public void onDelayedAdLoad() {
        // superclass
        super.onDelayedAdLoad();
        // queue ads if necessary
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The running fetch is cancelled, the pending item dropped and the blinker stopped;
        // unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (labelBlinker != null) {
            labelBlinker.stop();
        }
        audioService = null;
        // superclass
        super.onDestroy();
    }

    /**
     * Called when a menu item has been selected by the user.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for repeat items without a playlist, so
        // those also reach the superclass.
        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Answers with the no_current_track toast whatever the state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // set repeat mode off
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // set repeat mode
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // set repeat current mode
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Scroll position is saved before expanding, so refreshPlaylistAdapter scrolls back to
            // it when the expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                // expand the playlist
                expandPlaylist();
                // track analytics
                String eventText = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // share current audio item
                String callToAction = "";
                // Prefers the service's now-playing text, skipped when it equals no_track, with a
                // shareable uri appended after a space. Without a service track the local current
                // item is formatted instead, and an empty result falls back to the station label.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        callToAction = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem metadataItem = audioService.getCurrentItem();
                    if (metadataItem != null && metadataItem.hasShareableUri()) {
                        if (callToAction.length() > 0) {
                            callToAction += " ";
                        }
                        callToAction += metadataItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            callToAction = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (callToAction.length() == 0) {
                    callToAction = getString(R.string.listening_to, StationLabels.getLabel(this, listenerTheme));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, callToAction);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled == false) {
            // allow superclass to handle
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        // return the result
        return handled;
    }

    /**
     * This is the last chance to save data before the activity becomes partially invisible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track are saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills in the dialogs before they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so the info dialog is refilled from the
        // fields and the fetch dialog starts a new request each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each optional section shows its heading, rule and text together when its text is
                // non-empty and hides all three otherwise; the title falls back to
                // track_has_no_title.
                if (trackInfoShowing && trackInfoView != null) {
                    // title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // artist
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // description
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the description
                            // has a height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by item kind: live streams ask StreamInfoTask for listener stats,
            // assets read tags through a file descriptor, and other items read stream metadata.
            // Each successful path ends in showTrackInfo.
            case DIALOG_GET_TRACK_INFO_ID:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri that already failed with a non-IO error skips the request, and the
                        // info shows at once with empty stats.
                        if (isNewBadHtml(item.uri)) {
                            final AudioItem trackItem = item;
                            // make request for metadata
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ResultListener resultHandler = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(ListenerStats stats) {
                                    showTrackInfo(trackItem, stats);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // A stream whose server gives no stats is not queried again;
                                    // onResult follows with empty stats.
                                    if (code != StreamInfoTask.ERROR_IO) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(resultHandler);
                            pendingTask = task;
                            // start the task
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        final AudioItem trackItem = item;
                        pendingTrackItem = trackItem;
                        TrackInfoListener resultHandler = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // File tags carry no listener stats.
                                final ListenerStats stats = ListenerStats.empty();
                                showTrackInfo(trackItem, stats);
                            }
                        };
                        // determine if audio is asset or stream
                        if (item.isAsset()) {
                            // Assets are opened from the app's assets; the uri is taken relative
                            // to the playlist's folder when one is set. Example: folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3".
                            AssetMetadataTask assetTask = new AssetMetadataTask(resultHandler);
                            pendingTask = assetTask;
                            AssetFileDescriptor afd;
                            try {
                                // name may be relative to asset dir
                                String fileSpec = item.uri;
                                String assetDir = playlist != null ? playlist.folder : null;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    fileSpec = assetDir + "/" + fileSpec;
                                }
                                afd = getAssets().openFd(fileSpec);
                                // start the task
                                assetTask.execute(afd);
                            } catch (IOException exception) {
                                // An asset that cannot be opened clears the fetch and removes both
                                // dialogs on the main thread.
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    // unable to show track info for this track
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                            removeDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(resultHandler);
                            pendingTask = task;
                            // start the task
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch the progress dialog is removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when this activity has been restarted after having received a stop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart: an EXPANDED status expands again, a SAVED one
        // loads with a one-day age limit, and other statuses leave the list as it is.
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio168760_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000, computed as int, which stays below 2^31, and
                // widened to the long parameter.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Restores the previously saved state.
     *
     * @param savedInstanceState This bundle is the same one delivered to onCreate().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // call default
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // call the superclass
        super.onResume();
    }

    /**
     * Marks the instance as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is retaining state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state.
     *
     * @param outState The Bundle object into which data is put.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call the default
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so onPrepareDialog can restart it after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read only while the dialog shows; otherwise no value is written
        // and onCreate reads the default 0.
        if (trackInfoShowing && trackInfoView != null) {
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
        // Refresh flags and expandability let onCreate keep them while the manager is busy, as it
        // only recomputes them on a fresh start.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible.  Binds to the audio service and
     * registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // superclass
        super.onStart();
        // The player type preference is reread on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // bind to the service
        if (serviceBound == false && serviceBindRequested == false) {
            // Binds once per start: only when neither bound nor a bind already requested.
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed; the service object arrives in
            // onServiceConnected.
            Intent serviceIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // get any intent broadcasts of interest
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters and
            // nulls all three, so one start never registers twice.
            IntentFilter filter
                    = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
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
        // create to receive status of setting the ring tone
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager broadcasts: LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR, all handled
        // by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // update the state
        updateNowPlayingUi();
    }

    /**
     * Called when stopping the activity.  Saves the playlist, unbinds from the service and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the updated playlist
        if (playlistIsExpandable && !Radio168760_PlaylistManager.isSavingOrExpanding(this)) {
            // Only expandable lists are persisted here; the other kind is rebuilt from resources
            // in each onCreate.
            savePlaylist();
        }
        // stop task if in progress
        if (cacheSyncTask != null) {
            // The sync loop checks isCancelled, so it stops between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind from the service, leaving it in the Started state so it can keep playing
        if (serviceBound) {
            // Unbinding leaves a service started through startService running, so playback
            // continues; the bind request flag resets so the next onStart binds again.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // stop receiving events of interest
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up afresh after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /*
        Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.action.SAVE",
                null, this, Radio168760_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
                "Radio168760_playlist.json");
        // The list travels through setCurrentPlaylist; the intent carries only the file name.
        Radio168760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
        Hides the refresh progress icon.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /*
        Starts showing the progress for refreshing the page.
     */
    private void showRefreshProgress() {
        // Without the menu item, the request is remembered in refreshInProgress for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Callback method invoked on the UI thread when the swatch for the toolbar has been generated.
     *
     * @param toolbarSwatchColor The swatch color, or -1 if the swatch color could not be generated.
     * @param swatchTextColor    The color for the swatch text.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchTextColor) {
        // -1 means no swatch: the controls background keeps its color, but the text color is still
        // applied.
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Updates the current text and progress using the state of the audio service.
     */
    private void updateNowPlayingUi() {
        // Nothing is updated unless the service holds this activity's list.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only while the title view is not cached; later title
                // changes arrive through NOW_PLAYING_TEXT_CHANGED.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int iPosition = audioService.getPosition();
                setCurrentTimeText(iPosition != -1 ? TimeFormatter.format(iPosition) : "0:00");
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the playlist, NOT_LOADED falls back to expanding from
            // resources, SAVED needs nothing, and ERROR is examined by status.
            String action = intent.getAction();

            if ("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list about to be replaced: true when the service has no
                // list or holds the old one, so the new list is pushed to the service even when
                // mergePlaylist returned early.
                boolean forceUpdate = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        forceUpdate = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio168760_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio168760.this.playlist = playlist;
                    // Repeat comes from getRepeatMode and shuffle from getPlaylistMode, overriding
                    // whatever the loaded list held.
                    Radio168760.this.playlist.repeatMode = repeatMode;
                    Radio168760.this.playlist.shuffleMode = shuffleMode;
                    // Merge, show, then save: the loaded list is written back through the manager.
                    mergePlaylist(Radio168760.this.playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (forceUpdate) {
                        audioService.setPlaylist(Radio168760.this.playlist);
                        audioService.playerType = 3;
                    }
                    isDashboardEnabled();
                    showProgress();
                    updateNowPlayingUi();
                    // A service paused on this list restarts the blinking label.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // loading was ignored
                expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED but without saving, since the expand request already carried
                // SAVE_AFTER_EXPANDING; the spinner is hidden afterwards.
                boolean forceUpdate = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio168760.this.playlist)) {
                        forceUpdate = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio168760_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio168760.this.playlist = playlist;
                    Radio168760.this.playlist.repeatMode = repeatMode;
                    Radio168760.this.playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Radio168760.this.playlist);
                    refreshPlaylistAdapter();
                    if (forceUpdate) {
                        audioService.setPlaylist(Radio168760.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                hideRefreshProgress();
            } else if (!"com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmelin.popularacudedicatii.Radio168760.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; a missing status does
                // nothing.
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of setting a ring tone.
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
     * Broadcast receiver used to update the state when an event occurs in the service.  This
     * information is used to change the available actions (play, pause, or stop)
     * as well as update the text and progress of the song that is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list or no service object
            // exists.
            if (isPlaylistPlaying() == false) {
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {

                String playerState = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    // Preparing shows the pause button, the service's title and zeroed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole display, which also restarts the progress loop.
                    case Playing:
                        isDashboardEnabled();
                        showProgress();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // update adapter
                RecyclerView.Adapter alistAdapter
                        = recyclerView.getAdapter();
                // Rows are redrawn after every state change so per-row indicators follow.
                if (alistAdapter != null) {
                    alistAdapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the bar when it exists and to the label in both cases.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    showProgress();
                    int position = intent.getIntExtra(
                            "com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Empty text becomes no_track. Non-empty text arriving while stopped becomes empty
                // when the current title is not no_track. Example: stopped, title "Song A", new
                // text "Song B", the title is cleared.
                String mainText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                if (mainText == null || mainText.length() == 0) {
                    mainText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            mainText = "";
                        }
                    }
                }
                setTrackTitle(mainText);
            } else if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs nothing here; ERROR shows its message, when present, in the
                // title.
                String msg = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /*
        Synchronizes the cache states of the playlist items with storage and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are checked; it must be assigned before execute.
         */
        Radio168760 owner;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // showPlaying means the service holds this list; only then is the service's
                    // item taken as current, otherwise AudioItem.empty() is compared.
                    boolean showPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = showPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                                // A cached flag is cleared when caching is disabled or its file is
                                // missing.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && owner.isCachedFileFound(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the flag gets it when the file
                                    // exists, or is reset to NONE.
                                    if (storageAvailable && owner.isCachedFileFound(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState existingState = cacheItem.state;
                                // With auto download on, queued items are queued with the service
                                // again; PLAYING or STREAMING marks on rows other than the current
                                // track become STOPPED.
                                if (autoDownload && existingState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((existingState == CacheItem.CacheState.PLAYING
                                        || existingState == CacheItem.CacheState.STREAMING)
                                        && (!showPlaying || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; neither state leaves it untouched and
                            // unmarked.
                            if (showPlaying && isCurrentItem) {
                                // the one that's playing
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (owner.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.isCachedFileFound(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileFound(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter alistAdapter
                        = owner.recyclerView.getAdapter();
                if (alistAdapter != null) {
                    alistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
