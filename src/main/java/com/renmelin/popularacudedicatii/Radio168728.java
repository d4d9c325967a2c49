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

public class Radio168728 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One ParentChecker shared by every instance of this screen; isParentReachable is its only
     * caller here, passing this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Track whose info is being fetched. Context-menu group 6 sets it just before showing
     * DIALOG_GETTING_TRACK_INFO, onPrepareDialog reads it to start the fetch, and the fetch's
     * result, failure or cancel clears it. It is saved under GettingTrackInfo, and onCreate treats
     * a restored value as a track-info dialog still in progress.
     */
    AudioItem pendingItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour taken from onToolbarSwatchReady; it is only replaced when that callback
     * gets a value other than -1, and is painted onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * serviceBinding is raised just before bindService and serviceBound once onServiceConnected
     * runs. onStart only binds while both are false, so a second onStart before the connection
     * arrives does not bind twice, and onStop lowers both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context-menu entries built in onCreateContextMenu and the
     * matching branches in onContextItemSelected. They start false, so ringtone, notification and
     * alarm entries are neither offered nor acted on unless one of them is set true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Starts true, so the share entry is offered in the context menu and group 4 is acted on.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the menu.
     */
    private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that the manager service has to expand. It
     * decides whether the playlist goes through load, expand and save requests, whether onStop
     * saves it and whether onRestart reloads it; it is kept in the saved state as
     * PlaylistIsExpandable so recreation does not recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a bound service
     * decides whether to start track 0 and clears it, so the automatic start can happen at most
     * once per launch.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    private CacheBinding cacheTask;
    /**
     * Raised and lowered by cacheConnection; cacheTask is dropped to null when the cache service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Refresh action from the options menu, or null while the menu has not been built or the
     * refresh item was removed. showRefreshProgress and hideRefreshProgress expand and collapse
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * replays the request once the item is there. hideRefreshProgress lowers it, and it is saved
     * as StartProgressWhenActionReady.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item. onCreate raises it only for expandable
     * playlists, and it is saved as NeedRefreshAction so the menu looks the same after recreation.
     */
    private boolean needRefresh;
    /**
     * Id handed to StationLabels.getLabel when there is no track text to share. It stays -1 until
     * onCreate fills it from StationLabels.getDefaultId.
     */
    int defaultColorIndex = -1;
    /**
     * Current phase of the paused-time blink; the timerHandler runnable reads it to pick the
     * visibility and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so it belongs to that thread's looper.
     * Track-info and stream-info callbacks post through it so that dialogs and fields are touched
     * on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Cancelled and dropped in onStop so no cache sync keeps running against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh launch, otherwise -1. It is
     * consumed once by refreshPlaylistAdapter or onServiceConnected, whichever sees both a
     * playlist and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Request id and track index carried across the permission dialogs and the system settings
     * screen. The request id is 1 for ringtone, 2 for notification and 3 for alarm; -1 in both
     * means nothing is pending, and every outcome resets them to -1.
     */
    private int pendingRequestA = -1;
    private int pendingRequestB = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated shuffle or repeat taps replace the text on
     * screen instead of queueing a row of separate toasts.
     */
    private Toast toast = null;

    /**
     * Colours the controls from the toolbar theme. With -1 the text colour is read from the
     * toolbar_theme attribute's themed context, and if that attribute is absent toolbarTextColor
     * keeps its previous value; any other argument is used as the text colour as it is. Only
     * toolbarTextColor is applied to the views below; toolbarIconColor is worked out but not
     * applied here.
     */
    private void applyToolbarTheme(int selectedColor) {
        if (selectedColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                toolbarTextColor = selectedColor;
            }
        }
        else {
            toolbarTextColor = selectedColor;
        }

        // The icon colour starts equal to the text colour and is replaced by the theme's tint only
        // when the toolbar_theme attribute resolves to a non-zero resource.
        toolbarIconColor = toolbarTextColor;

        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarTextColor);
        }

        // Each view is looked up and null-checked on its own, because the radio_controls stub may
        // not have inflated or may lack some of these ids.
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the text shared for a track: the title, then album, artist and year in parentheses
     * separated by commas with empty parts left out, then the uri when it is shareable. For
     * example title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title only the uri is used. The result is always passed through the listening_to
     * string, so a null item still returns that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                ret = title;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays "Song" without "()".
                if (hasAlbum || hasArtist || hasYear) {
                    ret += " (";
                    if (hasAlbum) {
                        ret += album;
                        if (hasArtist) {
                            ret += ", " + artist;
                        }
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        ret += artist;
                        if (hasYear) {
                            ret += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        ret += year;
                    }
                    ret += ")";
                }
                // The title is non-empty on this path, so ret is non-empty and the space separator
                // is always added before the uri.
                if (item.hasShareableUri()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.uri;
                }
            }
            else {
                // No title: the uri alone is the text, and when it is empty too, ret stays empty
                // until it is formatted below.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    ret = item.uri;
                }
            }
        }

        ret = (getString(R.string.listening_to, ret));

        return(ret);
    }

    /*
    * onItemClick - Handle clicks from the playlist. Start playing the selected item.
    */
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 for no position, is ignored; any other index is passed to
        // playTrack, which sends nothing when the adapter has no item there.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
    * onCreateItemContextMenu - Build the context menu for a playlist item
    */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the playlist position and its group id selects the action,
        // and onContextItemSelected reads both back. Groups here are 6 for track info, 1 ringtone,
        // 2 notification, 3 alarm and 4 share. An invalid position or missing playlist leaves the
        // menu empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                // Track info is only offered when the position has an item; a null item still gets
                // the generic header but no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that isCellularDevice accepts, while
            // notification and alarm entries do not.
            if (ringtoneAllowed && isCellularDevice()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168728_activity_title);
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
        // Reachability of the parent screen is decided by the shared helper using this activity
        // and the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
    * onActivityResult - Results for system settings permission request
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen that showSettingsPermissionDialog opened.
        // canWriteSettings is checked directly instead of resultCode; if the permission is now
        // held and a request is pending, it moves on to the storage-permission step in
        // handlePermissionResult, otherwise the pending pair is dropped.
        if (requestCode == PERMISSION_REQUEST) {
            if (canWriteSettings() == true) {
                if (pendingRequestA != -1 && pendingRequestB != -1) {
                    handlePermissionResult(pendingRequestA, pendingRequestB);
                }
            }
            else {
                pendingRequestA = -1;
                pendingRequestB = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    * onBackPressed
    */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
    * onClick - Button handler
    */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service before starting it, so playback
            // begins at this playlist's current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent iplay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    iplay.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    iplay.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);

                    startService(iplay);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop reach the service as start intents carrying its own action
                // strings, and do nothing while the service is not bound.
                if (audioService != null) {
                    Intent ipause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(ipause);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent istop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(istop);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous is forwarded to it.
                // Otherwise only the local selection moves back and the list is redrawn; nothing
                // starts playing.
                if (isPlayingPlaylist() == true) {
                    Intent iprev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(iprev);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service moves on when it plays this playlist,
                // otherwise the local playlist advances in MANUAL mode and only the list redraws.
                if (isPlayingPlaylist() == true) {
                    Intent inext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(inext);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. setShuffleMode stores the choice and shows the toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // A null playlist or null mode counts as OFF. Each tap steps OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF; setRepeatMode applies the new mode, stores it and
                // shows the matching toast.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    * onContextItemSelected - Context menu handler
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu, and -1 goes straight to
        // super. Every group handled below returns true, even when its flag is off or nothing
        // could be done, and unknown groups fall through to super.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Ringtone, notification and alarm share one path: if system settings are
                    // already writable the request goes straight to the storage-permission step,
                    // otherwise the user is first asked to allow settings writes. Both paths
                    // record the request id and position in pendingRequestA and pendingRequestB.
                    if (ringtoneAllowed == true) {
                        if (canWriteSettings() == true) {
                            handlePermissionResult(1, itemId);
                        }
                        else {
                            showSettingsPermissionDialog(1, itemId);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed == true) {
                        if (canWriteSettings() == true) {
                            handlePermissionResult(2, itemId);
                        }
                        else {
                            showSettingsPermissionDialog(2, itemId);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed == true) {
                        if (canWriteSettings() == true) {
                            handlePermissionResult(3, itemId);
                        }
                        else {
                            showSettingsPermissionDialog(3, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed == true) {
                        if (playlist != null) {
                            // Share sends plain text through an ACTION_SEND chooser, using
                            // buildNowPlayingText for the chosen row.
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationLabels.getLabel(this, defaultColorIndex));
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            // The item is parked in pendingItem; showing DIALOG_GETTING_TRACK_INFO
                            // calls onPrepareDialog, which starts the fetch for it.
                            pendingItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download track
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        // Download needs a downloadable item that is not a live stream; other rows
                        // are ignored without a message.
                        if ((playlistItem != null) && playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false)) {
                            // Two fresh request codes from IdGenerator keep these PendingIntents
                            // apart. getService with flags 0 returns any existing PendingIntent
                            // whose request code and intent match, extras aside, so reusing a code
                            // could hand back an earlier download's intent with its old track
                            // index.
                            int uniqueId = IdGenerator.next();
                            Playlist playlistSnapshot = playlist;
                            String playlistName = playlistItem.title;
                            // This play intent is not started here; it is wrapped in a
                            // PendingIntent that the cache service fires after the download,
                            // carrying the track index, the playlist id and the manager's action
                            // prefix so the audio service can find the playlist.
                            Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                            if (playlistSnapshot != null) {
                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168728_PlaylistManager.getActionPrefix());
                            if ((playlistName != null) && (playlistName.isEmpty() == false)) {
                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", playlistName);
                            }
                            // Lets the audio service reload the playlist when playback starts after the download.
                            Intent loadIntent = Radio168728_PlaylistManager.createLoadIntent(this, "Radio168728_playlist.json");
                            int loadId = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadId, loadIntent, 0);
                            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent actionPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                            if (actionPendingIntent != null) {
                                // A bound cache service is called directly; when it is not bound,
                                // a DOWNLOAD intent with autoplay on and the same PendingIntent
                                // starts it instead.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, actionPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                    intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", actionPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Queue download track
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false)) {
                            // Queueing uses the same downloadable, non-live test as download, but
                            // carries no play intent, and the unbound fallback sends autoplay
                            // false.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(playlistItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download track
                    if (playlist != null) {
                        // Cancelling works only through a bound cache service; with no binding
                        // nothing happens.
                        if (audioCacheService != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                audioCacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // Cache item: Play
                case 15: { // Cached item: Play
                    // Groups 14 and 15 both just play the row, the same as a plain tap on it.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // Cached item: Pause
                    // Pause acts only when the service is playing this playlist and the chosen row
                    // is its current track. Auto-resume is switched off before the pause intent is
                    // sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: { // Cache item: Stop
                    // Stop follows the same rule as pause: it acts only on the row the service is
                    // currently playing from this playlist.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: { // Delete cache item and reset status
                    if ((audioService != null) && (playlist != null)) {
                        // This local flag shadows the needRefresh field and only decides whether
                        // the list redraws at the end of this branch.
                        boolean needRefresh = false;
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        // For the track being played, playback is reset and its cache progress set
                        // to 0; for any other track only the progress is reset, which needs a
                        // bound cache service. Either change redraws the list.
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            needRefresh = true;
                        }

                        if (needRefresh == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // Delete track from cache
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent with the uri starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return(super.onContextItemSelected(item));
            }

            return(true);
        }

        return(super.onContextItemSelected(item));
    }

    /*
    * onCreate
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers the receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168728_activity_title);

        // Inflates radio_controls into the music_controls stub; -1 is View.NO_ID, so the inflated
        // layout keeps the id from its own root. If inflation yields nothing the stub is hidden.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);

            controlsView.setInflatedId(-1);

            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and this activity handles clicks for
        // all three through onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical LinearLayoutManager is kept in a field so refreshPlaylistAdapter can restore
        // and savePlaybackState can read the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColorIndex == -1) {
            defaultColorIndex = StationLabels.getDefaultId(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the track-info dialog fields, status text and refresh flags written by
        // onSaveInstanceState. A pending track-info fetch also counts as showing info, which
        // matters for the playlist age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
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

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreating the activity, for
            // example after rotation, does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only for a fresh launch that did not come from a
        // notification.
        autoPlayPending = (savedInstanceState == null) && (launchedFromNotification == false);

        // When the manager service is idle, expandable resources are loaded from the saved JSON
        // through it, and other resources are built into a playlist here at once and shown. While
        // a load or expand is already running, the screen waits for its broadcast and only shows
        // progress for an expand.
        if (Radio168728_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168728_track_types, R.array.Radio168728_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age passed to loadPlaylist: one day normally, and 0 when a track-info
                // dialog is open now or was before recreation. With no dialog, expiring is true
                // and the value is 86,400,000 ms.
                boolean expiring = (showingTrackInfo == false) && (savedShowingTrackInfo == false);
                long ageMillis = expiring ? MILLISECS_PER_DAY : 0;
                loadPlaylist(ageMillis);
            }
            else {
                // Non-expandable path: the playlist comes straight from the four resource arrays,
                // with the stored shuffle mode and repeat OFF, and the adapter is filled
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio168728/radio_playlist_594675_389039_168728";
                expander = expander.fromResources(this, R.array.Radio168728_track_files, R.array.Radio168728_track_titles,
                        R.array.Radio168728_track_descriptions, R.array.Radio168728_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation playlistExpandable already came from the bundle, so it is only
            // worked out again on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168728_track_types, R.array.Radio168728_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio168728_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the text colour come from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /*
    * onCreateDialog
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            // The track-info layout is inflated once into trackInfoView, and onPrepareDialog fills
            // it every time the dialog is shown. OK and cancel both lower showingTrackInfo so
            // saved state does not reopen the dialog.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            // Indeterminate progress shown while track info is fetched. Cancelling it while a
            // fetch runs cancels that task, drops pendingItem and removes the dialog, so the next
            // showDialog builds it again and onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /*
    * onCreateOptionsMenu
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its share icon, or removed when
        // showShareAction is false.
        if (showShareAction == true) {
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

        // The refresh item is only kept when needRefresh is true. A progress request that came in
        // before the menu existed is replayed here, now that refreshMenuItem is set.
        if (needRefresh == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible == true) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean rc = super.onCreateOptionsMenu(inflater, menu, false);

        return(rc);
    }

    /*
    * onDelayedAdLoad
    */
    @Override
    public void onDelayedAdLoad() {
        // When the base class reports a delayed ad load, the content ad is requested again into
        // the same layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /*
    * onDestroy
    */
    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled and the blink timer stopped before the activity
        // goes away. audioService is only dropped here; the unbinding itself happens in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (timerHandler != null) {
            timerHandler.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /*
    * onOptionsItemSelected
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop from the menu does nothing while the service is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String shareTitle = "";

                // Share text prefers the service's now-playing text, unless it is empty or equals
                // no_track, plus the shareable uri of the service's current item. Without a track
                // in the service, it is built from this playlist's current item. When all of that
                // yields nothing, the station label is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                        shareTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        shareTitle = buildNowPlayingText(playlistItem);
                    }
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, StationLabels.getLabel(this, defaultColorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position and player state are saved first, then the manager is asked
                // to expand the playlist again from the resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so the base class also receives them after
                // the mode is stored; no toast is shown because the message is null.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they pass
                // to the base class and nothing is stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        // Anything not marked handled above is offered to the base class.
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return(handled);
    }

    /*
    * onPause
    */
    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position, player state and current track are written out each time the
        // screen pauses.
        savePlaybackState();
        activityPaused = false;
    }

    /*
    * onPrepareDialog
    */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // Runs each time a managed dialog is shown. For track info, the title falls back to
            // track_has_no_title, and each optional section (artist, album, year, shoutcast,
            // description) shows its heading, divider and text only when its string is non-empty
            // and hides all three otherwise, so values from an earlier track never linger.
            case DIALOG_TRACK_INFO: {
                TextView titleView;

                if ((showingTrackInfo == true) && (trackInfoView != null)) {
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : (getString(R.string.track_has_no_title)));
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out;
                            // trackInfoScrollY comes from the saved state, or is 0 for a new
                            // fetch.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch for pendingItem. A live stream gets listener statistics through
            // StreamInfoTask, unless its uri equals lastBadHtml, in which case the dialog shows at
            // once with empty statistics. Any other item has its tags read from the packaged asset
            // or from its stream uri.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewTrackInfo(trackItem.uri)) {
                            final AudioItem item = trackItem;

                            pendingItem = item;

                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(ListenerStats stats) {
                                    showStreamInfo(item, stats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failing URL is recorded, so the next request for it
                                    // skips the network. onResult follows with empty stats.
                                    if (code != StreamInfoTask.ERROR_IO)
                                    lastBadHtml = item.uri;
                                }
                            };

                            // infoTask keeps the running task so the progress dialog's cancel and
                            // onDestroy can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                        else {
                            showStreamInfo(trackItem, ListenerStats.empty());
                        }
                    }
                    else {
                        final AudioItem item = trackItem;

                        pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Tags that could not be read count as a failure. Missing tags show as empty
                                // fields, and the title and description fall back to the item's own.
                                if (trackInfo == null) { onFail(); return; }
                                final String trackTitle = "";
                                final String albumName = trackInfo.album != null ? trackInfo.album : "";
                                final String artistName = trackInfo.artist != null ? trackInfo.artist : "";
                                final String yearNum = trackInfo.year != null ? trackInfo.year : "";
                                final String shoutcastName = "";
                                final String comment = "";
                                // infoTask and pendingItem are cleared before posting, so a cancel
                                // on the progress dialog in between finds no task and does
                                // nothing.
                                infoTask = null;
                                pendingItem = null;
                                // Dialog and field updates are posted to the main-thread handler,
                                // whichever thread delivers this callback.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // trackTitle is always empty here, so the dialog title
                                            // is the item's own title.
                                            trackInfoTitle = ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : item.title;
                                            trackInfoAlbum = albumName;
                                            trackInfoArtist = artistName;
                                            trackInfoYear = yearNum;
                                            trackInfoShoutcast = shoutcastName;
                                            trackInfoDescription = ((comment != null) && (comment.length() > 0)) ? comment : item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onFail() {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio168728.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are read through a file descriptor. The path gets the
                        // playlist folder in front when one is set: folder "Radio" with uri
                        // "a.mp3" gives "Radio/a.mp3".
                        if (trackItem.isAsset() == true) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;

                            try {
                                String assetUri = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String assetPath = ((folder != null) && ("".equals(folder) == false)) ? folder + "/" + assetUri : assetUri;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio168728.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live nor assets have their tags read from the
                            // uri by StreamMetadataTask.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else {
                    // With no pending item, for example restored state without one, the progress
                    // dialog is removed and the error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio168728.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /*
    * onPrepareOptionsMenu
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
    * onRequestPermissionsResult
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the request id passed by handlePermissionResult: 1, 2 and 3 become
        // ringtone types 1, 2 and 4, the same mapping used there, and the track comes from
        // pendingRequestB. An empty result array, as when the request is interrupted, or a denial
        // does nothing, and the pending pair is cleared after every outcome.
        switch (requestCode) {
            case 1: {   // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 1);
                }
                break;
            }

            case 2: {   // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 2);
                }
                break;
            }

            case 3: {   // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestA = -1;
        pendingRequestB = -1;
    }

    /*
    * onRestart
    */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from a stop: onStop asked the manager to save the playlist, so its status
        // decides whether to expand again or reload the saved file with a one-day age limit. Any
        // other status leaves the current playlist as it is.
        if (playlistExpandable == true) {
            AdManager.reset();

            PlaylistStatus status = Radio168728_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    /*
    * onRestoreInstanceState - Long-term instance state
    */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
    * onResume
    */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    * onRetainCustomNonConfigurationInstance
    */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
    * onSaveInstanceState - Long-term instance state
    */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate. The track-info scroll offset is read
        // live from its ScrollView only while the dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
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

        // These refresh flags and the status text let onCreate rebuild the menu state and title
        // without waiting for the service.
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
    * onStart
    */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if ((serviceBound == false) && (serviceBinding == false)) {
            // serviceBinding is raised before bindService so another onStart before
            // onServiceConnected does not bind a second time. The START intent with
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent startIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");

            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");

            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        // Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here and
        // are handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneIntentFilter.addAction("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneIntentFilter.addAction("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneIntentFilter.addAction("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            ringtoneIntentFilter.addAction("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.ERROR");

            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, ringtoneIntentFilter);
            }
        }
        // syncPlaybackUi does nothing until audioService is set; on a first start it is still
        // null, and onServiceConnected calls it again.
        syncPlaybackUi();
    }

    /*
    * onStop
    */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless it is already saving
        // or expanding, so onRestart can reload it.
        if (playlistExpandable == true) {
            if (Radio168728_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a completed connection, and both binding flags are lowered
        // so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(serviceConnection);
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

        trackTitleView = null; // Looked up again on the next start
        seekBar = null;
        // Also lowers progressVisible, so a later menu rebuild does not restart the progress on
        // its own.
        hideRefreshProgress();
    }

    /*
    * onToolbarSwatchReady
    */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatchResourceId) {
        // -1 means no swatch colour was found, and the controls keep their current background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarSwatchResourceId);
    }

    /*
    * onUserLeaveHint
    */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
    * setAsRingtone - Use the given playlist index for selecting the item to set as the ringtone
    */
    private void setAsRingtone(int index, int type) {
        // Needs mounted external storage, a playlist, a valid index and an item that is not a live
        // stream; ringtone type 1 also needs isCellularDevice. The work is done by
        // SetRingtoneService, which gets the item, the playlist folder and the type. Each failure
        // shows its own toast, with the type name taken from getRingtoneTypeName.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) == true) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index) == true) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm types 2 and 4 are allowed on any device; only the
                    // ringtone needs one that isCellularDevice accepts.
                    if ((isCellularDevice() == true) || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /*
    * getRingtoneTypeName
    */
    private String getRingtoneTypeName(int type) {
        // Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid, and any other value throws
        // IllegalArgumentException. Callers map request id 3 to type 4 before getting here.
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(getString(resId));
    }

    /*
    * setContentView
    */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
    * setRepeatMode
    */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service and the local playlist, then stored as REPEAT_MODE by
        // enum name; commit writes it synchronously. Menu items pass a null message, so only
        // button taps show a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getPlaybackPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /*
    * setShuffleMode
    */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's playlist and the service's playlist can be different objects, so both get
        // the mode. It is stored as PLAYLIST_MODE, which getShuffleMode reads back.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = getPlaybackPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Unsorted
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /*
    * canWriteSettings
    */
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so it counts as
        // allowed.
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= 23) {
            rc = Settings.System.canWrite(this);
        }

        return(rc);
    }

    /*
    * expandPlaylist
    */
    private void expandPlaylist() {
        // The manager is given a playlist built from the path and modes through the static
        // setCurrentPlaylist, then asked to expand it from the same four resource arrays used in
        // onCreate and save the result to Radio168728_playlist.json. PlaylistManagerReceiver takes
        // the expanded playlist when PLAYLIST_EXPANDED arrives.
        Intent loadIntent = new Intent("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168728_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio168728/radio_playlist_594675_389039_168728";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio168728_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168728_track_files);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168728_track_titles);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168728_track_descriptions);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168728_track_types);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168728_playlist.json");
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        showRefreshProgress();
    }

    /*
    * getPlaybackPreferences
    */
    private SharedPreferences getPlaybackPreferences() {
        // One private preferences file holds the shuffle and repeat choices; the list position and
        // track state go to getPreferences instead.
        SharedPreferences sharedPreferences = getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
        return(sharedPreferences);
    }

    /*
    * getShuffleMode
    */
    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference wins; otherwise the activity's playlist, then the service, then
        // SEQUENTIAL supplies the mode. valueOf throws IllegalArgumentException if the stored text
        // is not one of the enum names.
        String savedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /*
    * getEventName
    */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return(eventName);
    }

    /*
    * handlePermissionResult
    */
    private void handlePermissionResult(int requestId, int trackIndex) {
        // Second step of the permission path: write to external storage. The request is recorded
        // first; if the permission is missing, a rationale dialog or a direct request follows and
        // onRequestPermissionsResult finishes the job. If it is already held, request ids 1, 2 and
        // 3 become ringtone types 1, 2 and 4 and the pending pair is cleared.
        pendingRequestA = requestId;
        pendingRequestB = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestA is the request code, so
                                // onRequestPermissionsResult gets back the 1, 2 or 3 recorded
                                // above.
                                ActivityCompat.requestPermissions(Radio168728.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestA);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request.
                                pendingRequestA = -1;
                                pendingRequestB = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestA = -1;
                        pendingRequestB = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }
        else {
            switch (requestId) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }
            pendingRequestA = -1;
            pendingRequestB = -1;
        }
    }

    /*
    * hideRefreshProgress
    */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /*
    * isCellularDevice
    */
    private boolean isCellularDevice() {
        // Counts as cellular when there is no TelephonyManager or its phone type is not 0, which
        // is TelephonyManager.PHONE_TYPE_NONE.
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean rc = (tmgr == null) || (tmgr.getPhoneType() != 0);

        return(rc);
    }

    /*
    * isPlayingPlaylist
    */
    private boolean isPlayingPlaylist() {
        // True only while the service is bound and holds a playlist that isSameAs this one; the
        // buttons, receivers and context actions use it to decide whether the service is playing
        // this screen's list.
        boolean rc = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
        return(rc);
    }

    /*
    * loadPlaylist
    */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file with the given age limit; its reply is
        // handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.action.LOAD", null, this, Radio168728_PlaylistManager.class);
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168728_playlist.json");
        loadIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /*
    * showTrackInfoPlaylistSet - Hand the given playlist to the audio service, keeping the current track selected
    */
    private void showTrackInfoPlaylistSet(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track. When the service's
        // playlist does not match the activity's old one but isSameAs newPlaylist, the service's
        // index is kept if it still points at the service's current item, else the item is found
        // in newPlaylist by identity, then by uri. For example, service index 3 whose item now
        // sits at 5 gives 5. A service playlist that neither matches nor isSameAs returns without
        // handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.matches((Object) playlist) == false) {
                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's current player state is copied into the new playlist, so rows show
                // the state the service is already in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /*
    * refreshPlaylistAdapter - Creates the adapter, or hands the current playlist to the existing one
    */
    private void refreshPlaylistAdapter() {
        // The adapter is created once, with this activity as click and context-menu listener, and
        // later calls only swap its playlist. The scroll position stored as listIndex by
        // savePlaybackState is restored each time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168728));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback is forced only when the service is stopped, or is paused on
                // some other playlist. A service already playing this list is not interrupted.
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isSamePlaylist == false))) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed whether or not playback could start.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending == false) {
                // Without a requested track or a pending first launch there is nothing to start,
                // and the method ends here.
                return;
            }
            else {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isSamePlaylist == false))) {
                    playTrack(0);
                }
            }
            // Reached only once both the playlist and the service exist, so the automatic start is
            // settled here and onServiceConnected will not repeat it.
            autoPlayPending = false;
        }
    }

    /*
    * savePlaybackState
    */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
    * savePlaylist
    */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.action.SAVE", null, this, Radio168728_PlaylistManager.class);
        saveIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168728_playlist.json");
        // The manager reads the playlist from its static holder, so it has to be set before the
        // SAVE intent is sent.
        Radio168728_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /*
    * setTimeText
    */
    private void setTimeText(String timeText) {
        // The time view is looked up once and kept in a field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /*
    * playTrack
    */
    private void playTrack(int trackIndex) {
        // The playlist index is set first, then the item is checked through the adapter; nothing
        // is sent while the adapter has no item there or the service is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((playlistItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing trackTitleView makes syncPlaybackUi set the title again, since it only
            // fills it while the view reference is null.
            trackTitleView  = null;
            // Without a completed binding, the play intent is also used to bind, and
            // onServiceConnected brings the views up to date; otherwise they are synced now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /*
    * setTrackTitle
    */
    private void setTrackTitle(String title) {
        // statusText keeps the title for onSaveInstanceState and for the no_track checks in the
        // receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
    * showPermissionDialog
    */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument, while back
        // or touching outside goes to cancelListener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /*
    * showRefreshProgress - If the refresh item isn't ready yet, remember to start once it is
    */
    private void showRefreshProgress() {
        // With no menu item yet, the request is kept in progressVisible and onCreateOptionsMenu
        // replays it; with an item the progress starts now and nothing is kept.
        boolean startPending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        else {
            startPending = true;
        }

        progressVisible = startPending;
    }

    /*
    * showSettingsPermissionDialog
    */
    private void showSettingsPermissionDialog(int requestId, int trackIndex) {
        // First step of the permission path: write access to system settings. The request is
        // recorded, then OK opens the app's own page in system settings, and its result comes back
        // to onActivityResult under PERMISSION_REQUEST.
        pendingRequestA = requestId;
        pendingRequestB = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                        startActivityForResult(intent, PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestA = -1;
                        pendingRequestB = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestA = -1;
                pendingRequestB = -1;
            }
        });
    }

    /*
    * showToast
     */
    private void showToast(final String text) {
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
    * showStreamInfo - Show the track info dialog for a live stream
    */
    private void showStreamInfo(final AudioItem item, final ListenerStats stats) {
        // Called with the stream's statistics, or empty ones for a uri that failed before. The
        // task reference and pending item are cleared at once, and the dialog change is posted to
        // the main thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /*
    * applyStreamInfo - Fill the track info fields from the stream's listener statistics
    */
    private void applyStreamInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;

        // The != test compares references, so only the ListenerStats.empty() instance itself
        // counts as empty. With stats, the title is the item title, two line separators and the
        // song title, for example "Radio" and song "X" give "Radio", a blank line, then "X"; the
        // shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines.
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String property = System.getProperty("line.separator");

            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + property + property + stats.getSongTitle() : item.title;
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + property
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + property
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + property
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Streams have no album, artist or year, so those sections are hidden by onPrepareDialog;
        // the description is the item's own.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
    * isCachedFileAvailable
    */
    private boolean isCachedFileAvailable(String path) {
        // True only with a bound cache service, a non-empty path and a file at the cache path the
        // service gives for it.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachePath(path)).exists();
    }

    /*
    * syncPlaybackUi
    */
    private void syncPlaybackUi() {
        // Updates the views only while the service plays this playlist. With a track, the title is
        // set when no view reference is held, the time shows the position or 0:00 when the
        // position is -1, and progressRunnable is posted one second ahead while playing.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack() == true) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons follow the service even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
    * updatePlayPauseButtons
    */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service is playing this playlist, and play otherwise;
        // exactly one of the two is visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
    * startTimeBlink
    */
    private void startTimeBlink() {
        if (timerHandler != null) {
            timerHandler.start();
        }
    }

    /*
    * stopTimeBlink
    */
    private void stopTimeBlink() {
        // Stopping also forces the time back to visible, since the blink may have left it hidden.
        if ((timerHandler != null) && (timeCurrentView != null)) {
            timerHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
    * resetProgress
    */
    private void resetProgress() {
        // Zeroes the seek bar, looked up if not already held, and shows 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /*
    **********************************************************************************************************************************************
    * AudioServiceReceiver - Receiver for broadcasts from the audio service
    **********************************************************************************************************************************************
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
        * onReceive - Only react while this activity's playlist is the one being played
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (isPlayingPlaylist() == false) {
                return;
            }
            if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is absent or not an enum name, since null
                // gives NullPointerException and unknown text IllegalArgumentException.
                AudioService.PlayerState mode = AudioService.PlayerState.valueOf(state);
                switch (mode) {
                    // Preparing: the title comes from the service, pause is shown ahead of
                    // playback, the blink stops and progress is zeroed.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped clears the title unless it currently shows the no_track text,
                        // which is kept.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing reuses syncPlaybackUi for title, time and the progress runnable.
                    case Playing: {
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Paused makes the time blink until playback resumes or stops.
                        startTimeBlink();
                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the current
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The seek position updates both the bar, when held, and the time text.
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, other text
                // is blanked unless the title is currently no_track, in which case the new text is
                // shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null)) {
                    if (statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if (("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(intentAction) == false)
                    && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
    **********************************************************************************************************************************************
    * CacheSyncTask - Check flags and files so the display and cache can be synchronized as required.
    **********************************************************************************************************************************************
    */

    final class CacheSyncTask extends AsyncTask {
        Radio168728 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item, reconciling the cache service's records with the files on
            // disk and with what the service is playing. It returns true when any record changed,
            // so onPostExecute redraws the list, and the loop stops early once the task is
            // cancelled.
            boolean rc = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // autoFlag holds the cache-enabled setting and cleanFlag the auto-download
                // setting.
                boolean autoFlag = CacheSettings.isCacheEnabled();
                boolean cleanFlag = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the active
                    // item, so no row here counts as active.
                    AudioItem activeItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (isCancelled() == false); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean isActiveItem = playlistItem.isSameAs(activeItem);
                            if (activity.audioCacheService.isAvailable(fromUri) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Make sure files that show as available can actually be used.
                                if (cacheItem.cached == true) {
                                    // A cached flag is kept only when caching is on and the file
                                    // exists; otherwise the flag is dropped.
                                    if ((autoFlag && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        rc = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    rc = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records for downloadable, non-live
                                // items are queued again with the cache service.
                                if ((cleanFlag == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && (playlistItem.type.isLiveStream() == false)) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((isPlaying == false) || (isActiveItem == false)) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        rc = true;
                                    }
                                }
                            }
                            // The active row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    rc = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    rc = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run. Rows that need no
                    // change, a usable cached file or a record that is neither cached nor
                    // DOWNLOADED, are skipped by continue, so rc is only raised for rows that were
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (isCancelled() == false); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            if (activity.audioCacheService.isAvailable(fromUri) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached == true) {
                                    if (autoFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                rc = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return(new Boolean(rc));
        }

        @Override
        protected final void onPostExecute(Object params) {
            Boolean rc = (Boolean)params;
            // The list is redrawn only when the task was not cancelled, some record changed and
            // the RecyclerView still exists.
            if ((isCancelled() == false) && rc && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
    **********************************************************************************************************************************************
    * AudioCacheServiceReceiver - Broadcast receiver for the audio cache service.
    **********************************************************************************************************************************************
    */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
    **********************************************************************************************************************************************
    * PlaylistManagerReceiver - Receiver for broadcasts from the playlist manager.
    **********************************************************************************************************************************************
    */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /*
        * onReceive - Take over a loaded or expanded playlist; expand it if it couldn't be loaded.
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the old one; a bound service holding no playlist also counts as
                // the same.
                boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio168728_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist replaces the activity's, with repeat set to OFF and the
                // stored shuffle mode, is handed to the service and the adapter, and is written
                // back through savePlaylist.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showTrackInfoPlaylistSet(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isSamePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused service playing this playlist gets the blinking time back after the
                    // swap.
                    if (audioService != null) {
                        if ((isPlayingPlaylist() == true) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same takeover as PLAYLIST_LOADED, but without saving or view syncing. Progress
                // is hidden even when the manager returned no playlist.
                boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio168728_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showTrackInfoPlaylistSet(playlist);
                    refreshPlaylistAdapter();

                    if (isSamePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.renmelin.popularacudedicatii.Radio168728.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING needs action, ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /*
    **********************************************************************************************************************************************
    * SetRingtoneReceiver - Receiver for broadcasts from the ringtone service.
    **********************************************************************************************************************************************
    */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(intentAction) == false) {
                "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /*
    **********************************************************************************************************************************************
    * Runnables
    **********************************************************************************************************************************************
    */
    private BlinkTimer timerHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; timeBlinkVisible starts
            // false, so the first run hides it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = timeBlinkVisible ? false : true;
            }
        }
    });

    // Update the seek bar and time once a second while audio is playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service is playing, on the seek
            // bar when held or on the time view otherwise, so it ends by itself after pause or
            // stop. A position of -1 shows 0:00 and sets the bar to -1, which ProgressBar clamps
            // to its minimum.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /*
    **********************************************************************************************************************************************
    * ServiceConnection - Listen to audio service connections.
    **********************************************************************************************************************************************
    */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is this program's ServiceBinder, whose serviceReference yields the
            // service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            if ((audioService != null) && (isPlayingPlaylist() == true) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            // A service without a playlist, or with an empty one, gets this screen's playlist.
            // When the service already holds one that isSameAs it, the activity adopts the
            // service's object, so both share the current index and player state.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Same auto-play rule as refreshPlaylistAdapter: start only when the service is
                // stopped, or paused on a different playlist. For example, a service paused on
                // this playlist gives canAutoPlay false, and both auto-play flags are still
                // cleared.
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                boolean canAutoPlay = (audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isSamePlaylist == false));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is lowered; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /*
    **********************************************************************************************************************************************
    * ServiceConnection - Bind to the audio cache service
    **********************************************************************************************************************************************
    */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The shared data file is selected first, then this screen's own cache file is merged
            // into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio168728_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache task reference is dropped along with the binding.
            cacheTask = null;
        }
    };

    /*
    **********************************************************************************************************************************************
    * Track info
    **********************************************************************************************************************************************
    */
    private TrackInfoTask infoTask;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; it is saved across recreation and lowered by the
     * dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last stream whose info request failed with an error other than ERROR_IO.
     * isNewTrackInfo returns false for it, so the next request skips the network; it is saved as
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * False for a null uri and for the uri recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && (uri.equals(lastBadHtml) == false);
    }

    /*
    **********************************************************************************************************************************************
    * Properties and fields
    **********************************************************************************************************************************************
    */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private String statusText;
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /*
    **********************************************************************************************************************************************
    * Constants
    **********************************************************************************************************************************************
    */
    private final static int PERMISSION_REQUEST = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's getPreferences file, written by savePlaybackState;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private final static String EXTRA_LIST_INDEX = "listIndex";
    private final static String EXTRA_PLAYER_STATE = "playerState";
    private final static String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int (below about 2.147 billion) before it
     * is widened to long.
     */
    private final static long MILLISECS_PER_DAY = (1000 * 60 * 60 * 24);
}
