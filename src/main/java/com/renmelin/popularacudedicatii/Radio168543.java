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

/**
 * Acts as its own click, item-click and context-menu listener, so the PlaylistAdapter and the
 * control buttons all call back into this one instance.
 */
public class Radio168543
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls: showDialog creates them through onCreateDialog and
     * fills or starts work in onPrepareDialog. DLG_WORKING is the progress dialog shown while
     * metadata is fetched, DLG_TRACKINFO the result.
     */
    private static final int DLG_TRACKINFO = 2;
    private static final int DLG_WORKING = 3;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when the two
     * are isSameAs, so both then share one object.
     */
    private Playlist playlist;
    /**
     * -1 means not chosen yet; onCreate fills it from StationLabels.getDefaultId, and the share
     * actions use it to fetch a station label when no track text is available.
     */
    int themeId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * -1 means no request is waiting. setSoundWithPermission and requestWriteSettings store the
     * sound type (1 ringtone, 2 notification, 3 alarm) here and the list position in
     * pendingPermissionType, so the permission and settings callbacks can finish the job.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Set in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamSource = PlayerType.STREAM;
    /**
     * One Toast is created lazily by showMessage and reused, so each new mode message overwrites
     * the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time texts;
     * applyToolbarColor overwrites the initial value from the toolbar theme or the swatch text
     * colour.
     */
    private int controlColor = -536870913;
    private int toolbarColor;
    /**
     * Tint derived from controlColor through the toolbar theme in applyToolbarColor; it equals
     * controlColor when the theme attribute is absent.
     */
    private int toolbarColorResolved = -536870913;
    private boolean cacheBound;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in onCreateContextMenu
     * and the matching cases in onContextItemSelected; the three sound entries start disabled and
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinkTimer tick to alternate the time text between visible and invisible
     * while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it runs posted work on the main thread; background task
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private int rotation = -1;
    /**
     * autoPlayTrackIndex is the index from the launch extra "AutoPlayTrack" (fresh creation only),
     * and autoPlayPending asks for track 0 when no index was given. Both are cleared by the first
     * of refreshList or onServiceConnected that has a playlist and a service.
     */
    private static boolean defaultAutoPlay = true;
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a non-configuration instance and reset in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager; saved across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private CacheSyncTask syncTask;
    /**
     * refreshMenuItem is the toolbar refresh entry, or null when the menu is not built or the
     * entry was removed. refreshSpinning remembers a spinner request made before the item existed;
     * needRefresh decides whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning, needRefresh;
    /**
     * Content of the track info dialog. All of these are written to the saved state and read back
     * in onCreate, so an open dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. When non-null, onPrepareDialog for DLG_WORKING
     * starts a fetch for it; it is also saved, so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared as soon as a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose info request failed with an error other than ERROR_IO. volatile
     * makes a write from the task listener visible to the thread that later reads it in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the dialog's ScrollView, saved while the dialog is open and restored after
     * its description is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Views looked up lazily with findViewById and cached; onStop and playTrack reset some of them
     * to null so the next use looks them up again.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    /**
     * 86,400,000 ms, i.e. 24 hours: the maximum age of a saved playlist file passed to
     * startPlaylistLoad when no track info dialog is involved.
     */
    private static final long defaultExpireMillis = 86400000L;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingConnection;

    @Override
    public final void onItemClick(int position) {
        // A negative position is how the adapter reports a row that has no adapter position, so it
        // is dropped before the index reaches the playlist.
        if (position < 0) return;
        playTrack(position);
        // Playing from a row goes through playTrack, which selects the index in the playlist and
        // then sends the service a play intent.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only on devices whose TelephonyManager reports a phone type.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one item. Title first, then artist, album and year in parentheses,
     * then the URI when the item has a shareable one. Example: title "Song", artist "A", no album,
     * year "1999", no shareable URI gives "Song (A, 1999)". Without a title only a non-empty URI
     * is used. The label is always formatted into listening_to, even when it stays empty.
     */
    private String getListeningToText(AudioItem item) {
        String labelText = "";

        if (item != null) {
            String label = item.title;
            if (label != null && label.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveDetails = haveArtist || haveAlbum || haveYear;
                // The commas go only between details that exist: artist and year give "A, 1999",
                // album and year give "Al, 1999", year alone gives "1999".
                if (haveDetails) {
                    label += " (";
                    if (haveArtist) {
                        label += artistName;
                        if (haveAlbum) label += ", " + albumName;
                        if (haveYear) label += ", " + year;
                    } else if (haveAlbum) {
                        label += albumName;
                        if (haveYear) label += ", " + year;
                    } else {
                        if (haveYear) label += year;
                    }
                    label += ")";
                }
                // The URI is appended after any details, separated by one space.
                if (item.hasShareableUri()) {
                    if (label.length() > 0) label += " ";
                    label += item.uri;
                }
                labelText = label;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    labelText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, labelText);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound type is mapped
     * to the RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and applied at once.
     * Otherwise the permission is requested with the sound type as the request code, so
     * onRequestPermissionsResult can switch on it and read the position from
     * pendingPermissionType.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingPermissionType = position;
        // Don't request permission if we already have it
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the system request is made only after the user
            // presses OK; any other button, or dismissing the dialog, clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the sound type stored at
                                        // the top, so it serves as the request code here.
                                        ActivityCompat.requestPermissions(Radio168543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Any sound type other than 1, 2 or 3 does nothing, and the pending values are still
            // cleared.
            switch (soundType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used when the app cannot write system settings. Confirming opens the system screen for this
     * package; its result arrives in onActivityResult with RESULT_SETTINGS, which resumes with the
     * stored sound type and position.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this
                                // application's entry.
                                intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                startActivityForResult(intent, RESULT_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases writing settings needs no
     * runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this screen, taken from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code for the write-settings screen; it differs from the sound-type codes 1 to 3 used
     * for permission requests, so onActivityResult can recognise it.
     */
    private static final int RESULT_SETTINGS = 50;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean hasTelephony() {
        // A device counts as having telephony unless the TelephonyManager exists and reports
        // PHONE_TYPE_NONE; a missing manager therefore counts as telephony.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid with an
     * item, the item is not a live stream, and a ringtone request has telephony. Each failure
     * shows its own toast and stops. On success the item, playlist folder and RingtoneManager type
     * go to SetRingtoneService, which reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                boolean inRange = playlist.isValidIndex(index);
                if (inRange) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the kind of sound through getSoundTypeName, e.g. the
                        // ringtone string for TYPE_RINGTONE.
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException, and setAsSound passes only those three.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file for this screen, passing the
     * maximum age of that file. The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.action.LOAD"
                , null, Radio168543.this, Radio168543_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168543_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a fresh playlist description (asset path, automatic expansion, shuffle from
     * getShuffleMode, repeat off, this class as owner) and places it in the manager's static slot
     * before starting the EXPAND service call. The resource array ids let the manager expand the
     * tracks, and SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.action.EXPAND"
                , null, Radio168543.this.getApplicationContext(), Radio168543_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168543/radio_playlist_594675_389039_168543";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio168543_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168543_track_files);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168543_track_titles);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168543_track_descriptions);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168543_track_types);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168543_playlist.json");
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position saved by saveListState under "listIndex" (0 if none). Finally it consumes any
     * auto-play request when both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this
                    , playlist, R.layout.audio_list_row_radio168543);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play goes ahead only when the service is stopped, or paused on a different
                // playlist; if it is playing, or paused on this list, the request is dropped,
                // because the flags are cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the service to save it to
     * the same file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.action.SAVE"
                , null, Radio168543.this, Radio168543_PlaylistManager.class);
        intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168543_playlist.json");
        Radio168543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preference file, so any code using this name reads the same shuffle and repeat
        // choices; getPreferences used elsewhere is private to this activity.
        return getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode saved under PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored text is not one of the
        // ShuffleMode names.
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
     * Stores the first fully visible row (0 when none is fully visible, where the manager returns
     * -1), plus the playlist's player state and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds a playlist isSameAs this one, whatever its play state; false
     * if either side is null. Most UI updates and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Sets up views and restores saved state first, then decides how the playlist is obtained, and
     * only then reads display rotation and applies control colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio168543_activity_title);
        // The controls are inflated from a stub; with NO_ID the inflated root keeps the id given
        // in its own layout. If inflation yields nothing the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and this activity becomes their click listener; missing
        // buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = StationLabels.getDefaultId(this);
        }
        // A null bundle means a fresh start rather than recreation; it decides whether auto-play
        // and the launch intent's track index apply.
        boolean justCreated = (savedInstanceState == null);
        boolean trackInfoPending = false;
        // The keys read here are the ones written in onSaveInstanceState, including the literal
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a track info fetch was running; it counts as pending
            // track info, which later selects a zero maximum playlist age.
            if (pendingTrack != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line from the saved status text before any service data is
            // available.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The launch index is read only on a fresh start, so rotation does not replay the
            // auto-play request.
            autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification never auto-plays; a fresh launch from anywhere else does.
        autoPlayPending = (justCreated && !fromNotification) ? true : false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made here; otherwise an expandable list is loaded from its saved
        // file and a fixed list is built synchronously from the resource arrays.
        if (!Radio168543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168543_track_types, R.array.Radio168543_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog passes 86,400,000 ms; a recreation with
                // the track info dialog open or a fetch pending passes 0.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending ? defaultExpireMillis : 0L);
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio168543/radio_playlist_594675_389039_168543";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this
                        , R.array.Radio168543_track_files
                        , R.array.Radio168543_track_titles
                        , R.array.Radio168543_track_descriptions
                        , R.array.Radio168543_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes whether the list is
            // expandable; a recreation keeps the restored flag.
            if (justCreated) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168543_track_types, R.array.Radio168543_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress restarts the spinner; if the menu is not built yet the
            // request is remembered in refreshSpinning.
            if (Radio168543_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and forgets the pending track so no track info work
     * continues, stops the blink timer, and drops the service reference. Unbinding is not done
     * here but in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A textColor of -1 means derive the control colour from the toolbar theme's text colour; if
     * the theme attribute is missing, controlColor keeps its previous value. The tint colour is
     * then derived from controlColor, and both icons and texts are coloured with controlColor.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                controlColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId)
                );
                textColor = controlColor;
            }
        } else {
            controlColor = textColor;
        }
        toolbarColorResolved = controlColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarColorResolved = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId)
                    , controlColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's pixels with the colour while keeping its shape.
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is still in flight or already done, so repeated starts do not stack
        // connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // The list position is written on every pause so refreshList can scroll back to it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus plStatus = Radio168543_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = defaultExpireMillis;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio168543_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String actionName = audioService.getPlayAction();
                Intent playIntent = new Intent(actionName, null,
                        this, audioService.getClass());
                // Without a playlist the service is asked for track 0.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                String actionName = audioService.getPauseAction();
                Intent pauseIntent = new Intent(actionName, null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String actionName = audioService.getStopAction();
                Intent stopIntent = new Intent(actionName, null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlaylistPlaying guarantees audioService is non-null inside this branch.
            if (isPlaylistPlaying()) {
                String actionName = audioService.getPreviousAction();
                Intent prevIntent = new Intent(actionName, null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                String actionName = audioService.getNextAction();
                Intent nextIntent = new Intent(actionName, null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, so a saved
            // PLAYLIST_MODE wins over the playlist's own field.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's current mode.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // From OFF, three taps give ONE_TRACK, ALL_TRACKS and OFF again; with no playlist the
            // cycle always starts from OFF, and setRepeatMode still updates the service and the
            // saved preference.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info
                        , null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                int titleId = R.string.track_info_dialog_title;
                builder.setTitle(titleId);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DLG_WORKING:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a fresh one; with no task running, cancelling
                        // only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_WORKING);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        textView.setText(titleText);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the current pass, once the new
                            // description is in the view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DLG_WORKING:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // A stream whose URL failed last time is not queried again; empty stats
                        // are shown straight away.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.ResultListener listener
                                    = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ListenerStats listenerStats) {
                                    showTrackInfo(item, listenerStats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failing URL is remembered so that later requests for the
                                    // same stream skip the network. onResult follows with empty stats.
                                    if (code != StreamInfoTask.ERROR_IO)
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask theTask = new StreamInfoTask(listener);
                            metadataTask = theTask;
                            theTask.execute(item.uri);
                        } else {
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo(item, stats);
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener listener
                                = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Missing tags show as empty fields; the description is the item's own.
                                final String albumName = trackInfo != null && trackInfo.album != null ? trackInfo.album : "";
                                final String artist = trackInfo != null && trackInfo.artist != null ? trackInfo.artist : "";
                                final String year = trackInfo != null && trackInfo.year != null ? trackInfo.year : "";
                                final String description = item.description;
                                // Task fields are cleared in the callback, and the dialog work is
                                // posted to handler so it runs on the main thread.
                                metadataTask = null;
                                pendingTrack = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_WORKING);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = albumName;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACKINFO);
                                    }
                                });
                            }
                        };
                        // Asset paths are joined with the playlist folder when there is one:
                        // folder "music" and URI "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask theTask = new AssetMetadataTask(listener);
                            metadataTask = theTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                theTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_WORKING);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DLG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask theTask = new StreamMetadataTask(listener);
                            metadataTask = theTask;
                            theTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending track, for example after the fetch was cancelled, the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_WORKING);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner now finds the item, expands it and clears the remembered
            // request.
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hadAction = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hadAction = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hadAction = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hadAction = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                hadAction = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshList can restore it once the expanded
                // list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                hadAction = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String actionName = audioService.getStopAction();
                    Intent stopIntent = new Intent(actionName, null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                hadAction = true;
                break;
            // Prefers the service's now-playing text, excluding the no_track text, plus the
            // current item's shareable URI, whenever the service has a track from any playlist.
            // Otherwise the current playlist item is described, and if the text is still empty the
            // station label is used.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, s);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (sharedText.length() > 0) sharedText += " ";
                        sharedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getListeningToText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, StationLabels.getLabel(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                hadAction = true;
                break;
        }
        return (hadAction ? hadAction : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId = item.getGroupId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selected = null;
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Writing system settings is checked first; only after it is allowed does
                    // setSoundWithPermission check storage permission, so one tap can lead to two
                    // separate prompts.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            case 4: // share
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if (selected != null) {
                            String sharedText = getListeningToText(selected);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, StationLabels.getLabel(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Showing DLG_WORKING makes onPrepareDialog start the fetch for pendingTrack, so
            // pendingTrack must be set before showDialog.
            case 6: // Track info
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingTrack = selected;
                        showDialog(DLG_WORKING);
                    }
                }
                return true;
            // Only a downloadable, non-live item qualifies. A PLAY intent for this track is
            // wrapped in a PendingIntent and given to the cache service, directly when bound or
            // through a DOWNLOAD intent with AUTOPLAY, along with a pending playlist-load intent.
            case 11: // download and play
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system keeps the play and load intents apart instead of matching them to
                        // an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null
                                , this, AudioService.class);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX"
                                , Radio168543_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio168543_PlaylistManager.createLoadIntent(
                                this, "Radio168543_playlist.json");
                        PendingIntent playlistLoadPending = PendingIntent.getService(this, IdGenerator.next(),
                                playlistLoadIntent, 0);
                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);

                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            case 12: // queue download
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Without a bound cache service the request is sent as a DOWNLOAD intent
                        // with AUTOPLAY false, so the file is fetched but not played.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.uri);
                        } else {
                            Intent intent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null
                                    , getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            case 14: // play
            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only on the row that is current in the playlist the service
                // holds; auto-resume is switched off first.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        String actionName = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(actionName, null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        String actionName = audioService.getStopAction();
                        Intent stopIntent = new Intent(actionName, null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18: // reset download progress
                // For the current row of the service's playlist, playback is reset as well as the
                // cached progress; any other row only has its cache progress set to 0.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            String filename = playlist.getItemUri(index);
                            audioCacheService.setItemProgress(filename, 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        String filename = playlist.getItemUri(index);
                        audioCacheService.setItemProgress(filename, 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent intent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and saves it under PLAYLIST_MODE so getShuffleMode returns it from then on. Menu
     * calls pass a null message and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String logMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist broadcastList = (audioService != null ? audioService.getPlaylist() : null);
        if (broadcastList != null) {
            broadcastList.shuffleMode = newMode;
        }
        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (logMessage != null && logMessage.length() > 0) {
            showMessage(logMessage);
        }
    }

    /**
     * Saves under REPEAT_MODE; the load and expand handlers below set the new playlist's repeat
     * mode to OFF without reading this value.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String logMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences sharedPref = getPlayerPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (logMessage != null && logMessage.length() > 0) {
            showMessage(logMessage);
        }
    }

    private void showMessage(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * With a refresh item the spinner starts at once; without one the request is kept in
     * refreshSpinning until onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * statusText is kept even when no title view exists yet, so the text is saved and can be shown
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; exactly one of
     * the two buttons is visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The now-playing title is fetched only
     * when the title view is not cached, a position of -1 shows "0:00", and while playing the
     * progress updater is scheduled to run in one second.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    String timeText = TimeFormatter.format(currentTime);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Called once bindService succeeds. It stores the service, refreshes the controls, restarts
     * the blink for a paused player, and reconciles playlists: an empty service list receives this
     * one, a matching one replaces the local instance so both share state. It then carries out any
     * auto-play request under the same rule as refreshList.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist broadcastList = audioService.getPlaylist();
                if (broadcastList == null || broadcastList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(broadcastList)) {
                        playlist = broadcastList;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(broadcastList);
                        }
                    }
                }
                // As in refreshList, auto-play starts only if the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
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
     * Selects the index in the playlist, then takes the item from the adapter; with no adapter or
     * no item nothing is sent. Otherwise the service receives this playlist and a play intent, and
     * if not bound the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes updatePlaybackUi fetch the new now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the playlists are compared.
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only if its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by URI. Example: the current item's URI at position 4 of the new
                    // list gives index 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so a row drawn from it reflects
                // whether the service is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
     * buttons, title, time and blinking for the new state and redraws the rows; POSITION_CHANGED
     * moves the time text and seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlaylistPlaying();
            if (!isPlaying) return;
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateCode)) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisibility(true);
                        // Stopping the blink can leave the time text invisible, so it is made
                        // visible again.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    // When the player is stopped and the title shows something other than
                    // no_track, new text is replaced by an empty title.
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the playlist from the manager's static slot, reset repeat to
     * OFF, apply the saved shuffle mode, hand it to the service and refresh the list; LOADED also
     * saves it again and restarts the paused blink. NOT_LOADED falls back to expanding, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true if the service has none or holds the same list.
                boolean updatePlayer = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio168543_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            } else if ("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio168543_PlaylistManager.getCurrentPlaylist();
                // The spinner stops even if the manager delivered no playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            } else if ("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renmelin.popularacudedicatii.Radio168543.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares cache records with files on disk and with the player. It clears the cached flag of
     * files that are gone, marks DOWNLOADED files as cached or resets them, queues downloads when
     * auto-download is on, and corrects playing, streaming and paused states. radio must be set
     * before execute, since doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168543 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needUpdate = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean downloadWhenAdded = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = (samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int items = radio.playlist.size();
                    for (int index = 0; index < items; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // With keepDownloaded off the file is never checked, so
                                    // fileExists stays false and the cached flag is cleared.
                                    if (keepDownloaded
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fromUri = cacheItem.fileName;
                                        String localPath = radio.audioCacheService.getCachePath(fromUri);
                                        File cacheFile = new File(localPath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(filename, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepDownloaded
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fromUri = cacheItem.fileName;
                                        String localPath = radio.audioCacheService.getCachePath(fromUri);
                                        File cacheFile = new File(localPath);

                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        radio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadWhenAdded && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; other player states leave its record alone.
                            if (samePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are not
                    // touched.
                    int items = radio.playlist.size();
                    for (int index = 0; index < items; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            if (radio.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepDownloaded
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fromUri = cacheItem.fileName;
                                        String localPath = radio.audioCacheService.getCachePath(fromUri);
                                        File cacheFile = new File(localPath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(filename, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepDownloaded
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fromUri = cacheItem.fileName;
                                        String localPath = radio.audioCacheService.getCachePath(fromUri);
                                        File cacheFile = new File(localPath);

                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        radio.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService acs = radio.audioCacheService;
            }
            Object result = new Boolean(needUpdate);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // The rows are redrawn only when at least one record changed and the task was not
            // cancelled.
            if (!isCancelled() && result.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Selects the shared cache file "audio_cache.dat" first, then merges this screen's
     * "Radio168543_cache.dat" into it, so the merge goes into the selected file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            String cacheName = "audio_cache.dat";
            audioCacheService.selectFile(cacheName);
            String namespace = "Radio168543";
            String backupName = namespace + "_cache.dat";
            audioCacheService.loadAndMerge(backupName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Each tick flips the time text: with the flag initially false, the first tick hides it and
     * the next shows it again. The Preparing, Stopped and Playing handlers stop the timer and make
     * the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the position, shows it as time text and on the seek bar, and reschedules itself one
     * second later only while the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String time = TimeFormatter.format(currentPosition);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String time = TimeFormatter.format(currentPosition);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Clears the task fields at once and posts the dialog update to the main thread. Non-empty
     * stats, compared by reference with ListenerStats.empty(), add the song title under the item
     * title after two line separators and build five lines: online or offline status (online when
     * status is non-zero), current and unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    removeDialog(DLG_WORKING);
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        }
                        String status = getString(stats.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                stats.bitrate);
                        shoutcast = status + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACKINFO);
                }
            });
        }
    }

    /**
     * True only for a non-null URL different from the last failing one. Example: with lastBadHtml
     * "u1", "u1" gives false, "u2" gives true, and null gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }
}
