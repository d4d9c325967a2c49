/*
 * Shows a playlist of audio tracks in a list with play, pause and stop controls, and drives
 * playback through a bound audio service, mostly by sending it intents. The playlist is either
 * built from resource arrays or comes from a playlist manager service that loads or expands it and
 * answers by local broadcast. PlaylistManagerReceiver then installs the result in the adapter, and
 * also in the service when the service holds no playlist or the same one. AudioServiceReceiver
 * copies the service's state, position and now-playing text into the title, time label, seek bar
 * and buttons. onStart binds the service and registers the receivers, onStop undoes both and
 * saves, and onPause stores the list position.
 */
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as the click listener, the row click listener and the context menu listener at once,
 * which is why refreshPlaylistView passes this to the PlaylistAdapter constructor several times.
 */
public class Radio168767 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{

        private static boolean enabledByDefault;

        /**
         * One checker shared by every instance; isParentReachable asks it whether the parent
         * screen can be reached.
         */
        private static AndromoActivity.ParentChecker parentChecker;

        static {
                Radio168767.enabledByDefault = true;
                Radio168767.parentChecker = new AndromoActivity.ParentChecker();
        }

        /**
         * Background color from the toolbar swatch. It is set only when onToolbarSwatchReady gets
         * a color other than -1, and is then painted onto the music controls.
         */
        private int toolbarColor;
        /**
         * Last text handed to setTrackTitle. It is kept even when the title view is missing, so it
         * survives in saved state as StatusText. The Stopped and now-playing handlers compare it
         * with the no_track string to decide whether to blank the title.
         */
        private String statusText;
        /**
         * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays set
         * after onServiceDisconnected and after the unbind in onStop, so code checks it for null
         * rather than relying on serviceBound.
         */
        private AudioService audioService;
        /**
         * The receivers are created and registered in onStart only while null, and set back to
         * null in onStop, so the null check doubles as the registered flag.
         */
        private AudioServiceReceiver audioServiceReceiver;
        private boolean cacheServiceBound;
        /**
         * Set when the cache service connects. CacheSyncTask and the download, queue and delete
         * menu items use it directly, and the last three fall back to starting AudioCacheService
         * with an intent when it is null.
         */
        private AudioCacheService cacheService;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * Background cache reconciliation task; onStop cancels it with interruption.
         */
        private CacheSyncTask cacheSyncTask;
        /**
         * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog
         * and onSaveInstanceState look up its child views.
         */
        private View trackInfoView;
        /**
         * Vertical scroll of the track info text. onSaveInstanceState reads it from the scroll
         * view, showTrackInfo zeroes it, and onPrepareDialog applies it again after layout.
         */
        int trackInfoScrollY;
        /**
         * Track info dialog texts. setTrackInfo writes them, onSaveInstanceState and onCreate
         * carry them across recreation, and onPrepareDialog shows them, hiding any section whose
         * text is null or empty.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose info is being fetched for the progress dialog (id 3). It is saved as
         * GettingTrackInfo, and a non-null value restored in onCreate counts as restoring track
         * info, which makes the playlist load pass a max age of 0.
         */
        AudioItem pendingTrackItem;
        /**
         * Running info fetch. It is cancelled when the progress dialog is cancelled or the
         * activity is destroyed, and cleared by showTrackInfo once a result arrives.
         */
        TrackInfoTask trackInfoTask;
        /**
         * URL whose server answered the stats request with an HTTP or format error. isNewTrackUrl
         * skips asking it again, and it is saved as LastBad7Html. volatile makes a write from the
         * callback's thread visible to later reads.
         */
        volatile String lastCheckedUrl;
        /**
         * True when the resource track types call for expansion through the playlist manager. It
         * makes onRestart reload or re-expand the playlist and makes onStop save it.
         */
        private boolean playlistExpandable;
        /**
         * Set in onCreate for a fresh launch that was not opened from a notification. The first of
         * onServiceConnected and refreshPlaylistView that has both a playlist and the service
         * clears it. It starts track 0 only if the service is stopped, or is paused on another
         * playlist.
         */
        private boolean autoPlayOnStart;
        /**
         * Set when the activity hands over a non-configuration instance, and cleared at the next
         * onPause.
         */
        private boolean configChanging;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * Refresh action item, kept only while refreshNeeded. It is null before the menu is built
         * or after the item was removed, and that is when showRefreshProgress has to defer.
         */
        private MenuItem refreshMenuItem;
        /**
         * A spinner request made while refreshMenuItem was null. onCreateOptionsMenu replays it,
         * and it is saved as StartProgressWhenActionReady.
         */
        private boolean progressPending;
        /**
         * Whether the options menu keeps the refresh item; it is true when the playlist is
         * expandable.
         */
        private boolean refreshNeeded;
        /**
         * True while the track info dialog is open. Its OK button or cancel clears it, it is saved
         * as ShowingTrackInfo, and onPrepareDialog fills the dialog only while it is true.
         */
        boolean showingTrackInfo;
        /**
         * Playlist shown in the list. onServiceConnected may replace it with the service's own
         * instance when both describe the same list, so index and state changes the service makes
         * to that shared object are seen here.
         */
        private Playlist playlist;
        private CacheBinding cacheBinding;
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private ImageButton stopButton;
        /**
         * Index passed to StationLabels.getLabel for the share fallback text. It stays -1 until
         * onCreate picks the default id.
         */
        int stationIndex = -1;
        /**
         * Sound request waiting for a permission answer: the type (1 ringtone, 2 notification, 3
         * alarm, matching the context menu groups) and the row. -1 means nothing is pending. The
         * dialogs' cancel paths, a refused settings grant and onRequestPermissionsResult reset
         * both.
         */
        private int pendingPermissionType = -1;
        private int pendingTrackIndex = -1;
        /**
         * Player type read from PodcastPreferences in each onStart.
         */
        private PlayerType sourceMode = PlayerType.STREAM;
        /**
         * A single Toast reused by showToast, so a new message replaces the shown text instead of
         * adding another toast.
         */
        private Toast toast = null;
        /**
         * Color for the control icons and texts. It starts at a fixed value and is replaced in
         * applyThemeColors.
         */
        private int accentColor = -536870913;
        /**
         * Tinted variant that applyThemeColors computes from the toolbar theme and the accent
         * color.
         */
        private int accentTint = -536870913;
        /**
         * True between onServiceConnected and either onServiceDisconnected or the unbind in
         * onStop.
         */
        private boolean serviceBound = false;
        /**
         * Blocks a second bindService from onStart or playTrackAt while a bind is already pending;
         * onStop clears it together with serviceBound.
         */
        private boolean bindRequested = false;
        private boolean ringtoneMenuEnabled = false;
        private boolean notificationMenuEnabled = false;
        private boolean alarmMenuEnabled = false;
        private boolean shareMenuEnabled = true;
        private boolean showShareAction = true;
        /**
         * Phase of the blink: the next tick shows the time label when true and hides it when
         * false.
         */
        private boolean blinkOn = false;
        /**
         * Bound to the main thread's looper, since activity fields are initialized there. Task
         * callbacks use it to run dialog changes on that thread.
         */
        private final Handler handler = new Handler();
        /**
         * Display rotation recorded in onCreate.
         */
        private int lastRotation = -1;
        /**
         * Row index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It takes
         * precedence over autoPlayOnStart and is consumed in the same places.
         */
        private int autoPlayTrack = -1;

        private ServiceConnection audioConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                        // The binder carries a reference to the service instance; the later null
                        // checks allow for that reference being empty.
                        Radio168767.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                        Radio168767.this.serviceBound = true;
                        // Refreshes title, time and buttons before the playlists are reconciled.
                        // refreshPlaybackUi does nothing unless the service already plays this
                        // playlist.
                        Radio168767.this.refreshPlaybackUi();
                        // If this playlist's session was left paused, the time label starts
                        // blinking again.
                        if (Radio168767.this.audioService != null && Radio168767.this.isPlayingThisPlaylist() && Radio168767.this.audioService.getState() == AudioService.PlayerState.Paused) {
                                Radio168767.this.startBlinking();
                        }
                        if (Radio168767.this.playlist != null && Radio168767.this.audioService != null) {
                                final Playlist servicePlaylist = Radio168767.this.audioService.getPlaylist();
                                // When the service already has a non-empty playlist that describes
                                // the same list, the activity adopts the service's instance so its
                                // index and state match what is playing. A different non-empty
                                // playlist is left in the service untouched.
                                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                                        if (Radio168767.this.playlist.isSameAs(servicePlaylist)) {
                                                Radio168767.this.playlist = servicePlaylist;
                                                Radio168767.this.audioService.playerType = 3;
                                                Radio168767.this.audioService.setAutoResume(false);
                                                final PlaylistAdapter adapter = (PlaylistAdapter) Radio168767.this.recyclerView.getAdapter();
                                                if (adapter != null) {
                                                        adapter.setPlaylist(servicePlaylist);
                                                }
                                        }
                                }
                                else {
                                        Radio168767.this.audioService.setPlaylist(Radio168767.this.playlist);
                                        Radio168767.this.audioService.playerType = 3;
                                        Radio168767.this.audioService.setAutoResume(false);
                                }
                                final boolean samePlaylist = Radio168767.this.playlist.isSameAs(Radio168767.this.audioService.getPlaylist());
                                // && binds tighter than ||, so auto-play is allowed when the
                                // service is stopped, or paused on a different playlist. Example:
                                // if the service is paused on this same playlist the result is
                                // false, and coming back to the screen does not replace the paused
                                // track.
                                final boolean canAutoPlay = Radio168767.this.audioService.isStopped() || Radio168767.this.audioService.isPaused() && !samePlaylist;
                                // An explicit AutoPlayTrack index wins and also clears
                                // autoPlayOnStart, so track 0 is not started on top of it.
                                // refreshPlaylistView then finds nothing left to do.
                                if (Radio168767.this.autoPlayTrack >= 0) {
                                        if (canAutoPlay) {
                                                Radio168767.this.playTrackAt(Radio168767.this.autoPlayTrack);
                                        }
                                        Radio168767.this.autoPlayTrack = -1;
                                        Radio168767.this.autoPlayOnStart = false;
                                        return;
                                }
                                // Plain fresh launch: the first row is started, then the flag is
                                // cleared so a later reconnect or list refresh does not start it
                                // again.
                                if (Radio168767.this.autoPlayOnStart) {
                                        if (canAutoPlay) {
                                                Radio168767.this.playTrackAt(0);
                                        }
                                        Radio168767.this.autoPlayOnStart = false;
                                }
                        }
                }

                @Override
                public final void onServiceDisconnected(final ComponentName name) {
                        // Only the flag is cleared; audioService keeps pointing at the old
                        // instance.
                        Radio168767.this.serviceBound = false;
                }
        };

        private ServiceConnection cacheConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                        Radio168767.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                        Radio168767.this.cacheServiceBound = true;
                        Radio168767.this.cacheService.selectFile("audio_cache.dat");
                        Radio168767.this.cacheService.loadAndMerge("Radio168767_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(final ComponentName name) {
                        Radio168767.this.cacheServiceBound = false;
                        Radio168767.this.cacheBinding = null;
                }
        };

        // Toggles the elapsed time label on and off so it blinks.
        private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                        if (Radio168767.this.currentTimeView != null) {
                                if (Radio168767.this.blinkOn) {
                                        Radio168767.this.currentTimeView.setVisibility(0);
                                }
                                else {
                                        // Visibility 4 is INVISIBLE, which keeps the label's space
                                        // in the layout so the controls row does not shift while
                                        // blinking; 0 is VISIBLE.
                                        Radio168767.this.currentTimeView.setVisibility(4);
                                }
                                Radio168767.this.blinkOn = !Radio168767.this.blinkOn;
                        }
                }
        });

        /**
         * Updates the time label, and the seek bar when present, from the service position once.
         * It reposts itself after 1000 ms only while the service reports playing, so the loop ends
         * by itself on pause or stop.
         */
        private Runnable progressUpdater = new Runnable() {
                @Override
                public final void run() {
                        if (Radio168767.this.audioService != null) {
                                if (Radio168767.this.seekBar != null) {
                                        final int position = Radio168767.this.audioService.getPosition();
                                        // A position of -1 is treated as no position, and the
                                        // label reads 0:00.
                                        if (position != -1) {
                                                Radio168767.this.seekBar.setProgress(position);
                                                Radio168767.this.setTimeText(TimeFormatter.format(position));
                                        }
                                        else {
                                                Radio168767.this.seekBar.setProgress(position);
                                                Radio168767.this.setTimeText("0:00");
                                        }
                                        if (Radio168767.this.audioService.isPlaying()) {
                                                Radio168767.this.seekBar.postDelayed(Radio168767.this.progressUpdater, 1000L);
                                        }
                                        return;
                                }
                                // Without a seek bar only the label is updated, and the repost
                                // goes through the label's view instead.
                                final int position = Radio168767.this.audioService.getPosition();
                                if (position != -1) {
                                        Radio168767.this.setTimeText(TimeFormatter.format(position));
                                }
                                else {
                                        Radio168767.this.setTimeText("0:00");
                                }
                                if (Radio168767.this.audioService.isPlaying()) {
                                        Radio168767.this.currentTimeView.postDelayed(Radio168767.this.progressUpdater, 1000L);
                                }
                        }
                }
        };

        /**
         * Brings title, time and buttons in line with the service, but only when the service plays
         * this playlist. Otherwise the controls keep whatever they show.
         */
        private void refreshPlaybackUi() {
                if (this.audioService != null && this.isPlayingThisPlaylist()) {
                        if (this.audioService.hasTrack()) {
                                // The title is re-read only when trackTitleView is null, which
                                // playTrackAt and onStop arrange by clearing it; setTrackTitle
                                // then looks the view up again. Other title changes arrive by
                                // broadcast.
                                if (this.trackTitleView == null) {
                                        this.setTrackTitle(this.audioService.getNowPlayingText());
                                }
                                final int position = this.audioService.getPosition();
                                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                                // Starts the once-per-second progress loop; without a time label
                                // nothing is posted.
                                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                                }
                        }
                        else {
                                this.setTimeText("0:00");
                        }
                        // The buttons follow isPlaying whether or not a track is loaded.
                        this.updatePlayPauseButtons(this.audioService.isPlaying());
                }
        }

        /**
         * Off the UI thread, reconciles the cache service's per-URL records with the files on disk
         * and with the service's playback state, then redraws the list if anything changed. It
         * reads everything through host, which must be assigned before execute.
         */
        final class CacheSyncTask extends AsyncTask
        {
                Radio168767 host;

                @Override
                protected final Object doInBackground(final Object[] array) {
                        final Playlist playlist = host.playlist;
                        boolean changed = false;
                        if (playlist != null && host.cacheService != null) {
                                // The cache settings are read once per run, so a change made
                                // during the loop applies on the next run.
                                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                                final boolean autoSync = CacheSettings.isAutoDownloadEnabled();
                                // With the audio service available the loop also tracks which item
                                // is current; without it, only the cached flags are repaired.
                                if (host.audioService != null) {
                                        final boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                                        // When another playlist is playing, the empty item is used
                                        // as the current item, so isCurrent is checked against it
                                        // and not against a real track.
                                        final AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                                        final int size = host.playlist.size();
                                        changed = false;
                                        // The cancellation check on each pass lets onStop's
                                        // cancel(true) end the loop between items.
                                        for (int n = 0; n < size && !this.isCancelled(); n++) {
                                                final AudioItem item = host.playlist.getItem(n);
                                                if (item != null) {
                                                        final String url = item.uri;
                                                        final boolean isCurrent = item.isSameAs(currentItem);
                                                        if (host.cacheService.isAvailable(url)) {
                                                                final CacheItem cached = host.cacheService.getItem(url);
                                                                // Example: an entry flagged as cached whose file has
                                                                // been deleted, or any flagged entry while caching
                                                                // is disabled, loses its flag and counts as a
                                                                // change.
                                                                if (cached.cached) {
                                                                        if (!(cacheEnabled && host.isCachedFileAvailable(cached.fileName))) {
                                                                                host.cacheService.setItemFlag(url, false);
                                                                                changed = true;
                                                                        }
                                                                }
                                                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                                                        if (cacheEnabled && host.isCachedFileAvailable(cached.fileName)) {
                                                                                host.cacheService.setItemFlag(url, true);
                                                                        }
                                                                        else {
                                                                                host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                                                        }
                                                                        changed = true;
                                                                }
                                                                final CacheItem.CacheState state = cached.state;
                                                                // With auto-download on, queued entries are
                                                                // submitted again, but only for downloadable items
                                                                // that are not live streams. This step does not mark
                                                                // a change.
                                                                if (autoSync && state == CacheItem.CacheState.QUEUED) {
                                                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                                                host.cacheService.queueDownload(item.uri);
                                                                        }
                                                                }
                                                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                                                        changed = true;
                                                                }
                                                        }
                                                        // The current item's state is rewritten from the
                                                        // service on each run: STREAMING or PLAYING while
                                                        // playing, PAUSED while paused. In any other service
                                                        // state the item is skipped.
                                                        if (samePlaylist && isCurrent) {
                                                                final CacheItem.CacheState status;
                                                                if (host.audioService.isPlaying()) {
                                                                        if (host.audioService.isStreaming()) {
                                                                                status = CacheItem.CacheState.STREAMING;
                                                                        }
                                                                        else {
                                                                                status = CacheItem.CacheState.PLAYING;
                                                                        }
                                                                }
                                                                else {
                                                                        if (!host.audioService.isPaused()) {
                                                                                continue;
                                                                        }
                                                                        status = CacheItem.CacheState.PAUSED;
                                                                }
                                                                host.cacheService.setItemStatus(url, status);
                                                                changed = true;
                                                        }
                                                }
                                        }
                                }
                                else {
                                        // Service not bound: this does the same flag repair as
                                        // above, without any playback states. An item whose flag
                                        // already matches its file is skipped without marking a
                                        // change.
                                        final int size = host.playlist.size();
                                        changed = false;
                                        for (int n = 0; n < size && !this.isCancelled(); n++) {
                                                final AudioItem item = host.playlist.getItem(n);
                                                if (item != null) {
                                                        final String url = item.uri;
                                                        if (host.cacheService.isAvailable(url)) {
                                                                final CacheItem cached = host.cacheService.getItem(url);
                                                                if (cached.cached) {
                                                                        if (cacheEnabled && host.isCachedFileAvailable(cached.fileName)) {
                                                                                continue;
                                                                        }
                                                                        host.cacheService.setItemFlag(url, false);
                                                                }
                                                                else {
                                                                        if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                                                                continue;
                                                                        }
                                                                        if (cacheEnabled && host.isCachedFileAvailable(cached.fileName)) {
                                                                                host.cacheService.setItemFlag(url, true);
                                                                        }
                                                                        else {
                                                                                host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                                                        }
                                                                }
                                                                changed = true;
                                                        }
                                                }
                                        }
                                }
                        }
                        else if (host.playlist != null) {
                                final AudioCacheService service = host.cacheService;
                        }
                        // The Boolean tells onPostExecute whether a redraw is needed.
                        return new Boolean(changed);
                }

                @Override
                protected final void onCancelled() {
                }

                @Override
                protected final void onPostExecute(final Object o) {
                        final Boolean b = (Boolean) o;
                        // A cancelled task never redraws, and a missing list or adapter is
                        // tolerated.
                        if (!this.isCancelled() && b && host.recyclerView != null) {
                                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        }
                }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                }
        }

        /**
         * Applies audio service broadcasts to the controls. Every broadcast is dropped unless the
         * service is playing this activity's playlist, so playback of another playlist leaves
         * these controls alone.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                        final String action = intent.getAction();
                        if (!Radio168767.this.isPlayingThisPlaylist()) {
                                return;
                        }
                        if ("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
                                final String stringExtra = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
                                intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
                                // Enum.valueOf throws when the extra is missing or names no
                                // PlayerState.
                                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                                        // Preparing: shows the new title, switches to the pause
                                        // button, stops blinking and resets the position to 0:00.
                                        case Preparing: {
                                                if (Radio168767.this.audioService != null) {
                                                        Radio168767.this.setTrackTitle(Radio168767.this.audioService.getNowPlayingText());
                                                }
                                                Radio168767.this.updatePlayPauseButtons(true);
                                                Radio168767.this.stopBlinking();
                                                if (Radio168767.this.seekBar != null) {
                                                        Radio168767.this.seekBar.setProgress(0);
                                                }
                                                Radio168767.this.setTimeText("0:00");
                                                break;
                                        }
                                        // Stopped: resets position and buttons. The title is
                                        // blanked unless it already reads the no_track text, so
                                        // that message stays visible.
                                        case Stopped: {
                                                Radio168767.this.resetProgress();
                                                Radio168767.this.updatePlayPauseButtons(false);
                                                Radio168767.this.stopBlinking();
                                                if (Radio168767.this.statusText != null && !Radio168767.this.statusText.equals(Radio168767.this.getString(R.string.no_track))) {
                                                        Radio168767.this.setTrackTitle("");
                                                }
                                                break;
                                        }
                                        // Playing goes through refreshPlaybackUi so that the
                                        // progress loop restarts.
                                        case Playing: {
                                                Radio168767.this.refreshPlaybackUi();
                                                Radio168767.this.updatePlayPauseButtons(true);
                                                Radio168767.this.stopBlinking();
                                                break;
                                        }
                                        // Paused: shows the play button and makes the time label
                                        // blink.
                                        case Paused: {
                                                Radio168767.this.updatePlayPauseButtons(false);
                                                Radio168767.this.startBlinking();
                                                break;
                                        }
                                        default: {
                                                break;
                                        }
                                }
                                // The rows are redrawn after every state broadcast so they show
                                // the new state.
                                final RecyclerView.Adapter adapter = Radio168767.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                                return;
                        }
                        // POSITION_CHANGED carries the new position, or 0 when the extra is
                        // absent. It moves the seek bar when one is attached and always sets the
                        // label.
                        if ("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
                                if (Radio168767.this.seekBar != null) {
                                        final int intExtra = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                                        Radio168767.this.seekBar.setProgress(intExtra);
                                        Radio168767.this.setTimeText(TimeFormatter.format(intExtra));
                                        return;
                                }
                                final int intExtra = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
                                Radio168767.this.setTimeText(TimeFormatter.format(intExtra));
                                return;
                        }
                        if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                // Example: the service is Stopped, the title shows a song name and
                                // new text arrives, so the title becomes empty. An empty or
                                // missing text shows the no_track string instead.
                                String stringExtra2 = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
                                if (stringExtra2 != null && stringExtra2.length() != 0) {
                                        if (Radio168767.this.audioService != null && Radio168767.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio168767.this.statusText != null && !Radio168767.this.statusText.equals(Radio168767.this.getString(R.string.no_track))) {
                                                stringExtra2 = "";
                                        }
                                }
                                else {
                                        stringExtra2 = Radio168767.this.getString(R.string.no_track);
                                }
                                Radio168767.this.setTrackTitle(stringExtra2);
                                return;
                        }
                        // TRACK_CHANGED is filtered out; only ERROR puts its message, when
                        // present, into the title.
                        if (!"com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action) && "com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
                                final String stringExtra = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
                                if (stringExtra != null) {
                                        Radio168767.this.setTrackTitle(stringExtra);
                                }
                        }
                }
        }

        /**
         * Handles results from the playlist manager service. Loaded and expanded playlists replace
         * the current one, a failed load starts an expansion, and an expansion error hides the
         * spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                        final String action = intent.getAction();
                        if ("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                boolean b = false;
                                // This is decided before the swap. The service gets the new
                                // playlist only if it holds none or one that describes the same
                                // list, so playback of another list is not disturbed.
                                if (Radio168767.this.audioService != null && (Radio168767.this.audioService.getPlaylist() == null || Radio168767.this.audioService.getPlaylist().isSameAs(Radio168767.this.playlist))) {
                                        b = true;
                                }
                                // Loaded playlists always get repeat OFF and the shuffle mode from
                                // getShuffleModeSetting.
                                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                                final Playlist.ShuffleMode shuffleModeSetting = Radio168767.this.getShuffleModeSetting();
                                final Playlist playlist = Radio168767_PlaylistManager.getPlaylist();
                                if (playlist != null) {
                                        Radio168767.this.playlist = playlist;
                                        Radio168767.this.playlist.repeatMode = off;
                                        Radio168767.this.playlist.shuffleMode = shuffleModeSetting;
                                        // The order matters. syncCurrentTrackWithPlaylist copies
                                        // the service's current index and state into the new list
                                        // before refreshPlaylistView hands it to the adapter, and
                                        // savePlaylist then passes it back to the manager to
                                        // store.
                                        Radio168767.this.syncCurrentTrackWithPlaylist(Radio168767.this.playlist);
                                        Radio168767.this.refreshPlaylistView();
                                        Radio168767.this.savePlaylist();
                                        if (b) {
                                                Radio168767.this.audioService.setPlaylist(Radio168767.this.playlist);
                                                Radio168767.this.audioService.playerType = 3;
                                        }
                                        Radio168767.this.refreshPlaybackUi();
                                        if (Radio168767.this.audioService != null && Radio168767.this.isPlayingThisPlaylist() && Radio168767.this.audioService.getState() == AudioService.PlayerState.Paused) {
                                                Radio168767.this.startBlinking();
                                        }
                                }
                                return;
                        }
                        // No saved playlist could be loaded, so it is built by expansion instead;
                        // PLAYLIST_EXPANDED arrives later.
                        if ("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                Radio168767.this.expandPlaylist();
                                return;
                        }
                        // The same steps as PLAYLIST_LOADED, without the save, because
                        // expandPlaylist asks the manager to save after expanding. The spinner is
                        // hidden even when no playlist came back.
                        if ("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                boolean b2 = false;
                                if (Radio168767.this.audioService != null && (Radio168767.this.audioService.getPlaylist() == null || Radio168767.this.audioService.getPlaylist().isSameAs(Radio168767.this.playlist))) {
                                        b2 = true;
                                }
                                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                                final Playlist.ShuffleMode shuffleModeSetting2 = Radio168767.this.getShuffleModeSetting();
                                final Playlist playlist2 = Radio168767_PlaylistManager.getPlaylist();
                                if (playlist2 != null) {
                                        Radio168767.this.playlist = playlist2;
                                        Radio168767.this.playlist.repeatMode = off2;
                                        Radio168767.this.playlist.shuffleMode = shuffleModeSetting2;
                                        Radio168767.this.syncCurrentTrackWithPlaylist(Radio168767.this.playlist);
                                        Radio168767.this.refreshPlaylistView();
                                        if (b2) {
                                                Radio168767.this.audioService.setPlaylist(Radio168767.this.playlist);
                                                Radio168767.this.audioService.playerType = 3;
                                        }
                                }
                                Radio168767.this.hideRefreshProgress();
                                return;
                        }
                        // PLAYLIST_SAVED is filtered out. For ERROR, only an expansion failure
                        // changes anything, by hiding the spinner. Enum.valueOf throws on an
                        // unknown status name.
                        if (!"com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String stringExtra = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
                                if (stringExtra != null) {
                                        switch (PlaylistStatus.valueOf(stringExtra)) {
                                                case ERROR_SAVING:
                                                case ERROR_LOADING: {
                                                        break;
                                                }
                                                case ERROR_EXPANDING: {
                                                        Radio168767.this.hideRefreshProgress();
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

        public class SetRingtoneReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                        final String action = intent.getAction();
                        if (!"com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                                "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action);
                        }
                }
        }

        /**
         * Lowercases the fixed type name, giving radio_event.
         */
        private static String buildAnalyticsEventName() {
                return "Radio".toLowerCase() + "_event";
        }

        /**
         * Before API level 23 WRITE_SETTINGS is granted at install, so true is returned. From
         * level 23 the user has to allow it in system settings, which Settings.System.canWrite
         * reports.
         */
        private boolean canWriteSystemSettings() {
                if (Build.VERSION.SDK_INT >= 23) {
                        return Settings.System.canWrite(this);
                }
                return true;
        }

        /**
         * Asks the playlist manager to expand the resource-defined tracks. The playlist builder
         * and the resource array ids are passed separately, the manager saves to
         * Radio168767_playlist.json afterwards, and the result comes back as PLAYLIST_EXPANDED or
         * ERROR. The refresh spinner shows meanwhile.
         */
        private void expandPlaylist() {
                final Intent playlistManager = new Intent("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168767_PlaylistManager.class);
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio168767/radio_playlist_594675_389039_168767";
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleModeSetting();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                // The shared playlist is set before startService, so it is already in place when
                // the manager handles EXPAND.
                Radio168767_PlaylistManager.setSharedPlaylist(playlistExpander.build());
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168767_track_files);
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168767_track_titles);
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168767_track_descriptions);
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168767_track_types);
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168767_playlist.json");
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                this.startService(playlistManager);
                this.showRefreshProgress();
        }

        /**
         * Returns the saved shuffle mode, else the playlist's, else the service's, else
         * SEQUENTIAL.
         */
        private Playlist.ShuffleMode getShuffleModeSetting() {
                final String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
                // Enum.valueOf throws if the stored name is not a ShuffleMode.
                Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
                if (shuffleMode == null) {
                        if (this.playlist != null) {
                                return this.playlist.shuffleMode;
                        }
                        if (this.audioService != null) {
                                return this.audioService.getShuffleMode();
                        }
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                return shuffleMode;
        }

        /**
         * Collapses the spinner and drops any deferred request, so a rebuilt menu does not start
         * it again.
         */
        private void hideRefreshProgress() {
                if (this.refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
                }
                this.progressPending = false;
        }

        /**
         * True for a non-null URL that differs from the last one that failed. Example: after a
         * failure on URL u, asking for u again gives false, and the dialog opens without a stats
         * request.
         */
        private boolean isNewTrackUrl(final String s) {
                return s != null && !s.equals(this.lastCheckedUrl);
        }

        /**
         * The service counts as playing this playlist only when both exist and the two playlists
         * describe the same list. Most UI updates are gated on this.
         */
        private boolean isPlayingThisPlaylist() {
                return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        /**
         * A null or empty cache file name gives false without touching the disk. Otherwise the
         * name is resolved through the cache service and checked for existence.
         */
        private boolean isCachedFileAvailable(final String s) {
                return this.cacheService != null && s != null && s.length() > 0 && new File(this.cacheService.getCachePath(s)).exists();
        }

        /**
         * Asks the manager to load Radio168767_playlist.json and passes n along as the maximum age
         * in milliseconds. The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         */
        private void loadPlaylistService(final long n) {
                final Intent playlistManager = new Intent("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.action.LOAD", null, this, Radio168767_PlaylistManager.class);
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168767_playlist.json");
                playlistManager.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
                this.startService(playlistManager);
        }

        /**
         * Moves this playlist's cursor to the row. If the adapter has an item there and the
         * service reference exists, it then gives the service this playlist and starts it with the
         * PLAY action for that index. The cursor moves even when nothing is started.
         */
        private void playTrackAt(final int currentIndex) {
                if (this.playlist != null) {
                        this.playlist.setCurrentIndex(currentIndex);
                }
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", currentIndex);
                        this.startService(intent);
                        // Clearing the cached title view makes the next refreshPlaybackUi read the
                        // now-playing text again.
                        this.trackTitleView = null;
                        // Without a binding, the same intent is used to bind. onServiceConnected
                        // then refreshes the UI, so the refresh is not done here.
                        if (!this.serviceBound) {
                                this.bindRequested = true;
                                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                                return;
                        }
                        this.refreshPlaybackUi();
                }
        }

        /**
         * Remembers the sound request, then explains why the system settings screen is needed. OK
         * opens the write-settings screen for this package under request code 50, and
         * onActivityResult carries on from there. Cancel or dismissal forgets the request.
         */
        private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
                this.pendingPermissionType = pendingPermissionType;
                this.pendingTrackIndex = pendingTrackIndex;
                this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                                switch (i) {
                                        // -1 is DialogInterface.BUTTON_POSITIVE. The Cancel button
                                        // reaches the default branch, because showPermissionDialog
                                        // wires both buttons to this listener.
                                        case -1: {
                                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
                                                Radio168767.this.startActivityForResult(intent, 50);
                                                return;
                                        }
                                        default: {
                                                Radio168767.this.pendingPermissionType = -1;
                                                Radio168767.this.pendingTrackIndex = -1;
                                                return;
                                        }
                                }
                        }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                                Radio168767.this.pendingPermissionType = -1;
                                Radio168767.this.pendingTrackIndex = -1;
                        }
                });
        }

        /**
         * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with
         * the playlist's player state and current index, in this activity's private preferences.
         * commit writes synchronously, so the values are stored before the call returns.
         */
        private void savePlaybackPosition() {
                if (this.layoutManager != null) {
                        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (listIndex == -1) {
                                listIndex = 0;
                        }
                        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
                        if (preferences != null) {
                                final SharedPreferences.Editor editor = preferences.edit();
                                if (editor != null) {
                                        editor.putInt("listIndex", listIndex);
                                        if (this.playlist != null) {
                                                editor.putString("playerState", this.playlist.playerState.name());
                                                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                                        }
                                        editor.commit();
                                }
                        }
                }
        }

        /**
         * Hands the current playlist to the manager through the shared slot, then asks it to save
         * to Radio168767_playlist.json. The answer arrives as PLAYLIST_SAVED or ERROR.
         */
        private void savePlaylist() {
                final Intent playlistManagerIntent = new Intent("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.action.SAVE", null, this, Radio168767_PlaylistManager.class);
                playlistManagerIntent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME", "Radio168767_playlist.json");
                Radio168767_PlaylistManager.setSharedPlaylist(this.playlist);
                this.startService(playlistManagerIntent);
        }

        /**
         * Sets a track as a system sound once external storage may be written. Without that
         * permission it asks for it, explaining first when a rationale should be shown. The sound
         * type serves as the request code, so onRequestPermissionsResult knows what to finish.
         * With the permission, menu types 1, 2 and 3 become sound types 1, 2 and 4, and the
         * pending request is cleared.
         */
        private void setAsSoundAfterPermission(final int n, final int n2) {
                this.pendingPermissionType = n;
                this.pendingTrackIndex = n2;
                // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                                                switch (i) {
                                                        case -1: {
                                                                ActivityCompat.requestPermissions(Radio168767.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio168767.this.pendingPermissionType);
                                                                return;
                                                        }
                                                        default: {
                                                                Radio168767.this.pendingPermissionType = -1;
                                                                Radio168767.this.pendingTrackIndex = -1;
                                                                return;
                                                        }
                                                }
                                        }
                                }, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(final DialogInterface dialogInterface) {
                                                Radio168767.this.pendingPermissionType = -1;
                                                Radio168767.this.pendingTrackIndex = -1;
                                        }
                                });
                                return;
                        }
                        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
                        return;
                }
                // Example: type 3 for row 5 calls setSoundForTrack(5, 4), which getSoundTypeLabel
                // names as the alarm sound.
                switch (n) {
                        case 1: {
                                this.setSoundForTrack(n2, 1);
                                break;
                        }
                        case 2: {
                                this.setSoundForTrack(n2, 2);
                                break;
                        }
                        case 3: {
                                this.setSoundForTrack(n2, 4);
                                break;
                        }
                        default: {
                                break;
                        }
                }
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
        }

        /**
         * Applies the mode to the service and to this playlist, and stores it under REPEAT_MODE in
         * the shared app preferences. The message is shown when one is given; the options menu
         * passes null to stay silent.
         */
        private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
                if (this.audioService != null) {
                        this.audioService.setRepeatMode(repeatMode);
                }
                if (this.playlist != null) {
                        this.playlist.repeatMode = repeatMode;
                }
                final SharedPreferences appPreferences = this.getAppPreferences();
                if (appPreferences != null) {
                        final SharedPreferences.Editor edit = appPreferences.edit();
                        if (edit != null) {
                                edit.putString("REPEAT_MODE", repeatMode.name());
                                edit.commit();
                        }
                }
                if (s != null && s.length() > 0) {
                        this.showToast(s);
                }
        }

        /**
         * Sets the mode on this playlist and on the service's playlist, which may be the same
         * object. It stores the mode under PLAYLIST_MODE, the value getShuffleModeSetting reads
         * first.
         */
        private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
                if (this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                }
                Playlist servicePlaylist;
                if (this.audioService != null) {
                        servicePlaylist = this.audioService.getPlaylist();
                }
                else {
                        servicePlaylist = null;
                }
                if (servicePlaylist != null) {
                        servicePlaylist.shuffleMode = shuffleMode;
                }
                final SharedPreferences appPreferences = this.getAppPreferences();
                if (appPreferences != null) {
                        final SharedPreferences.Editor edit = appPreferences.edit();
                        if (edit != null) {
                                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                                edit.commit();
                        }
                }
                if (s != null && s.length() > 0) {
                        this.showToast(s);
                }
        }

        /**
         * Checks in order that external storage is mounted, a playlist exists, the index is valid,
         * the item is not a live stream and, for ringtones, the device has a phone. The first
         * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
         * playlist folder and the sound type; SetRingtoneReceiver listens for its result actions.
         */
        private void setSoundForTrack(final int n, final int n2) {
                if ("mounted".equals(Environment.getExternalStorageState())) {
                        if (this.playlist != null) {
                                AudioItem item;
                                if (this.playlist.isValidIndex(n)) {
                                        item = this.playlist.getItem(n);
                                }
                                else {
                                        item = null;
                                }
                                if (item != null) {
                                        if (item.type.isLiveStream()) {
                                                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(n2)), Toast.LENGTH_LONG).show();
                                                return;
                                        }
                                        if (!this.hasPhoneService() && n2 == 1) {
                                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                                return;
                                        }
                                        final Intent intent = new Intent(this, SetRingtoneService.class);
                                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", item);
                                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                                        intent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", n2);
                                        this.startService(intent);
                                        return;
                                }
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                }
                Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(n2)), Toast.LENGTH_LONG).show();
        }

        /**
         * Maps a sound type to its label: 1 ringtone, 2 notification, 4 alarm. Any other value,
         * including the menu's type 3, throws IllegalArgumentException, so callers convert 3 to 4
         * first.
         */
        private String getSoundTypeLabel(final int type) {
                int label;
                if (type != 4) {
                        switch (type) {
                                case 1: {
                                        label = R.string.ringtone;
                                        break;
                                }
                                case 2: {
                                        label = R.string.notification_sound;
                                        break;
                                }
                                default: {
                                        throw new IllegalArgumentException("Invalid type: " + type);
                                }
                        }
                }
                else {
                        label = R.string.alarm_sound;
                }
                return this.getString(label);
        }

        /**
         * Finds the time label on first use and keeps it. If the layout lacks the label, the call
         * does nothing.
         */
        private void setTimeText(final String text) {
                if (this.currentTimeView == null) {
                        this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
                }
                if (this.currentTimeView != null) {
                        this.currentTimeView.setText(text);
                }
        }

        /**
         * statusText is updated first, so the title survives in saved state even when the view is
         * not found.
         */
        private void setTrackTitle(final String s) {
                this.statusText = s;
                if (this.trackTitleView == null) {
                        this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
                }
                if (this.trackTitleView != null) {
                        this.trackTitleView.setText(s);
                }
        }

        /**
         * Both buttons share the click listener, which tells them apart by its which argument.
         * Dismissing the dialog goes to the cancel listener instead.
         */
        private void showPermissionDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
        }

        /**
         * Expands the refresh item's action view when the menu exists. Otherwise it records the
         * request so onCreateOptionsMenu can replay it.
         */
        private void showRefreshProgress() {
                boolean progressPending;
                if (this.refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
                        progressPending = false;
                }
                else {
                        progressPending = true;
                }
                this.progressPending = progressPending;
        }

        /**
         * Null or empty messages are ignored. The toast is created once with empty text and then
         * reused.
         */
        private void showToast(final String s) {
                if (s != null && s.length() > 0) {
                        if (this.toast == null) {
                                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (this.toast != null) {
                                this.toast.setText(s);
                                this.toast.show();
                        }
                }
        }

        /**
         * The pause button shows only when b is true and the service plays this playlist;
         * otherwise the play button shows. Visibility 8 is GONE. Example: while the service plays
         * another playlist, the play button stays visible here.
         */
        private void updatePlayPauseButtons(final boolean b) {
                final boolean b2 = b && this.isPlayingThisPlaylist();
                if (this.playButton == null) {
                        this.playButton = (ImageButton) this.findViewById(R.id.play);
                }
                if (this.playButton != null) {
                        if (b2) {
                                this.playButton.setVisibility(8);
                        }
                        else {
                                this.playButton.setVisibility(0);
                        }
                }
                if (this.pauseButton == null) {
                        this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
                }
                if (this.pauseButton != null) {
                        if (b2) {
                                this.pauseButton.setVisibility(0);
                                return;
                        }
                        this.pauseButton.setVisibility(8);
                }
        }

        /**
         * -1 asks for the text color of the toolbar theme; if that theme attribute is missing, the
         * previous accentColor is kept. The tint is then derived from the theme. The color goes
         * onto the play, pause and stop icons as an SRC_IN filter, and onto the title and time as
         * text color.
         */
        private void applyThemeColors(int accentColor) {
                if (accentColor == -1) {
                        final int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
                        if (themeRef != 0) {
                                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                                this.accentColor = accentColor;
                        }
                }
                else {
                        this.accentColor = accentColor;
                }
                this.accentTint = this.accentColor;
                final int themeRef2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
                if (themeRef2 != 0) {
                        this.accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRef2), this.accentColor);
                }
                final ImageView imageView = (ImageView) this.findViewById(R.id.play);
                if (imageView != null) {
                        imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
                if (imageView2 != null) {
                        imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
                final TextView textView = (TextView) this.findViewById(R.id.track_title);
                if (textView != null) {
                        textView.setTextColor(this.accentColor);
                }
                final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
                if (textView2 != null) {
                        textView2.setTextColor(this.accentColor);
                }
                final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
                if (imageView3 != null) {
                        imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
        }

        /**
         * Builds the listening_to share text from a row's title plus any artist, album and year in
         * parentheses, followed by the URI when the item says it is shareable. An item without a
         * title falls back to its URI, and a null item gives empty inner text.
         */
        private String buildListeningText(final AudioItem item) {
                String text = "";
                if (item != null) {
                        String title = item.title;
                        if (title != null && title.length() > 0) {
                                final String artist = item.artist;
                                final String album = item.album;
                                final String year = item.year;
                                final boolean hasArtist = artist != null && artist.length() > 0;
                                final boolean hasAlbum = album != null && album.length() > 0;
                                final boolean hasYear = year != null && year.length() > 0;
                                if (hasArtist || hasAlbum || hasYear) {
                                        // Example: title T, artist A, no album and year Y give T
                                        // (A, Y). Title T with only album B gives T (B), and with
                                        // only year Y gives T (Y).
                                        String str = title + " (";
                                        if (hasArtist) {
                                                str = str + artist;
                                                if (hasAlbum) {
                                                        str = str + ", " + album;
                                                }
                                                if (hasYear) {
                                                        str = str + ", " + year;
                                                }
                                        }
                                        else if (!hasAlbum) {
                                                if (hasYear) {
                                                        str = str + year;
                                                }
                                        }
                                        else {
                                                str = str + album;
                                                if (hasYear) {
                                                        str = str + ", " + year;
                                                }
                                        }
                                        title = str + ")";
                                }
                                // A shareable URI is appended after a space, for example T (A, Y)
                                // followed by the URI.
                                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
                        }
                        else {
                                final String url = item.uri;
                                if (url != null && url.length() > 0) {
                                        text = item.uri;
                                }
                        }
                }
                return this.getString(R.string.listening_to, text);
        }

        /**
         * Preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and
         * REPEAT_MODE.
         */
        private SharedPreferences getAppPreferences() {
                return this.getSharedPreferences("com.renmelin.popularacudedicatii.AudioActivity", MODE_PRIVATE);
        }

        /**
         * A missing TelephonyManager counts as having phone service. Otherwise only phone type 0
         * (PHONE_TYPE_NONE) counts as having none.
         */
        private boolean hasPhoneService() {
                final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                return telephonyManager == null || telephonyManager.getPhoneType() != 0;
        }

        /**
         * Finishes a fetch by clearing the task and the pending item at once. Then, on the
         * handler's thread, it removes the progress dialog, fills the info fields, resets the
         * scroll and opens the info dialog.
         */
        private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
                this.trackInfoTask = null;
                this.pendingTrackItem = null;
                if (this.handler != null) {
                        this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                        Radio168767.this.removeDialog(3);
                                        Radio168767.this.setTrackInfo(item, stats);
                                        Radio168767.this.trackInfoScrollY = 0;
                                        Radio168767.this.showingTrackInfo = true;
                                        Radio168767.this.showDialog(2);
                                        Radio168767.this.isNewTrackUrl(item.uri);
                                }
                        });
                }
        }

        /**
         * Fills the dialog fields from the item. When real stats are given, it adds the stream's
         * song title under the item title and builds a multi-line status text. Artist, album and
         * year are always emptied, so onPrepareDialog hides those sections.
         */
        private void setTrackInfo(final AudioItem item, final ListenerStats stats) {
                String shoutcastText;
                // Null stats, or the shared empty instance, leave only the item's title and no
                // stats text.
                if (stats != null && stats != ListenerStats.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: a stats song title "Live" turns the title into the item title,
                        // two line separators, then "Live".
                        this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        // A status of 0 reads offline and any other value online. Listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        shoutcastText = new StringBuilder()
                                .append(this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                                .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                                .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                                .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
                }
                else {
                        this.trackInfoTitle = item.title;
                        shoutcastText = "";
                }
                this.trackInfoShoutcast = shoutcastText;
                this.trackInfoArtist = "";
                this.trackInfoAlbum = "";
                this.trackInfoYear = "";
                this.trackInfoDescription = item.description;
        }

        /**
         * Before handing playlist to the service, carries the service's current track and player
         * state over to it. If the service's playlist neither matches this.playlist nor describes
         * the same list as the argument, nothing is handed over. Otherwise the service's index is
         * kept if it points at the service's current item; if not, that item is looked up in the
         * new list, first as an item and then by URI.
         */
        private void syncCurrentTrackWithPlaylist(final Playlist playlist) {
                if (this.audioService != null && playlist != null) {
                        final Playlist servicePlaylist = this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                                Playlist.prepare();
                                if (!servicePlaylist.matches((Object) this.playlist)) {
                                        if (!servicePlaylist.isSameAs(playlist)) {
                                                return;
                                        }
                                        int index = servicePlaylist.getCurrentIndex();
                                        // Example: the service index is -1 and the current item is
                                        // found at row 4 of the new list, so the cursor moves to
                                        // 4. If both lookups give -1, the index is invalid and the
                                        // cursor is left alone.
                                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                                                final AudioItem currentItem = this.audioService.getCurrentItem();
                                                if (currentItem != null) {
                                                        index = playlist.indexOf(currentItem);
                                                        if (index == -1) {
                                                                index = playlist.indexOfUri(currentItem.uri);
                                                        }
                                                }
                                                else {
                                                        index = -1;
                                                }
                                        }
                                        if (playlist.isValidIndex(index)) {
                                                playlist.setCurrentIndex(index);
                                        }
                                }
                                playlist.playerState = this.audioService.getState();
                        }
                        this.audioService.setPlaylist(playlist);
                        this.audioService.playerType = 3;
                }
        }

        /**
         * On the first call attaches an adapter, and on later calls swaps the playlist into it. It
         * scrolls to the row saved by savePlaybackPosition, then runs any pending auto-play once
         * if the service is bound, using the same stopped-or-paused-elsewhere rule as
         * onServiceConnected.
         */
        private void refreshPlaylistView() {
                if (this.recyclerView == null) {
                        return;
                }
                if (this.recyclerView.getAdapter() == null) {
                        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio168767));
                }
                else {
                        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                        if (adapter != null) {
                                adapter.setPlaylist(this.playlist);
                        }
                }
                final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
                if (preferences != null) {
                        final int listIndex = preferences.getInt("listIndex", 0);
                        if (this.layoutManager != null) {
                                this.layoutManager.scrollToPosition(listIndex);
                        }
                }
                if (this.playlist != null && this.audioService != null) {
                        if (this.autoPlayTrack >= 0) {
                                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                                        this.playTrackAt(this.autoPlayTrack);
                                }
                                this.autoPlayTrack = -1;
                        }
                        else {
                                if (!this.autoPlayOnStart) {
                                        return;
                                }
                                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                                        this.playTrackAt(0);
                                }
                        }
                        this.autoPlayOnStart = false;
                }
        }

        /**
         * The timer may have stopped in its hidden phase, so the label is made visible again.
         */
        private void stopBlinking() {
                if (this.blinkTimer != null && this.currentTimeView != null) {
                        this.blinkTimer.stop();
                        this.currentTimeView.setVisibility(0);
                }
        }

        private void startBlinking() {
                if (this.blinkTimer != null) {
                        this.blinkTimer.start();
                }
        }

        /**
         * Looks up the seek bar if needed, then sets it and the label back to zero.
         */
        private void resetProgress() {
                if (this.seekBar == null) {
                        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
                }
                if (this.seekBar != null) {
                        this.seekBar.setProgress(0);
                }
                this.setTimeText("0:00");
        }

        /**
         * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
         */
        @Override
        public final void onItemClick(final int i) {
                if (i < 0) {
                        return;
                }
                this.playTrackAt(i);
                buildAnalyticsEventName();
                this.getActivityTitleForAnalytics();
        }

        /**
         * Encodes the action as the menu group and the row as the item id, and
         * onContextItemSelected decodes both. Group 6 is track info, groups 1 to 3 set a ringtone,
         * notification or alarm sound, and group 4 shares. The ringtone entry also needs a phone.
         */
        @Override
        public final void onCreateContextMenu(final ContextMenu menu, final int i) {
                if (this.playlist != null && this.playlist.isValidIndex(i)) {
                        final AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
                        }
                        else {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }
                        if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                        }
                        if (this.notificationMenuEnabled) {
                                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                        }
                        if (this.alarmMenuEnabled) {
                                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                        }
                        if (this.shareMenuEnabled) {
                                menu.add(4, i, 0, R.string.audio_context_menu_share);
                        }
                }
        }

        @Override
        protected String getActivityTitleForAnalytics() {
                return this.getString(R.string.Radio168767_activity_title);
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
                return this.getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
                return false;
        }

        @Override
        protected boolean isParentReachable() {
                // Reachability is decided by the shared checker for the material style.
                return Radio168767.parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
                return true;
        }

        /**
         * Request 50 comes back from the write-settings screen. The result code is not used and
         * the grant is checked directly. A pending sound request resumes only when both its type
         * and its row are set.
         */
        @Override
        protected void onActivityResult(final int n, final int n2, final Intent intent) {
                if (n == 50) {
                        if (this.canWriteSystemSettings()) {
                                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                                        this.setAsSoundAfterPermission(this.pendingPermissionType, this.pendingTrackIndex);
                                }
                        }
                        else {
                                this.pendingPermissionType = -1;
                                this.pendingTrackIndex = -1;
                        }
                }
                super.onActivityResult(n, n2, intent);
        }

        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

        /**
         * Maps the control buttons to service actions. Play hands over this playlist and starts
         * its current row, or row 0 without a playlist; pause and stop send their actions.
         * Previous and next go to the service when it plays this playlist, and otherwise only move
         * this list's cursor and redraw.
         */
        @Override
        public void onClick(final View view) {
                if (view == null) {
                        return;
                }
                final int id = view.getId();
                // Without a service reference, play, pause and stop do nothing.
                if (id == R.id.play) {
                        if (this.audioService != null) {
                                this.audioService.setPlaylist(this.playlist);
                                this.audioService.playerType = 3;
                                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                                intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                                this.startService(intent);
                                buildAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return;
                        }
                }
                else if (id == R.id.pause) {
                        if (this.audioService != null) {
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return;
                        }
                }
                else if (id == R.id.stop) {
                        if (this.audioService != null) {
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return;
                        }
                }
                else if (id == R.id.prev) {
                        if (this.isPlayingThisPlaylist()) {
                                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                                return;
                        }
                        if (this.playlist != null) {
                                this.playlist.previous();
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                                return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (id == R.id.next) {
                        if (this.isPlayingThisPlaylist()) {
                                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                                return;
                        }
                        if (this.playlist != null) {
                                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                                if (adapter2 != null) {
                                        adapter2.notifyDataSetChanged();
                                }
                                return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (id == R.id.indicator_shuffle) {
                        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored
                        // setting and announces the change.
                        if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                return;
                        }
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                else if (id == R.id.indicator_repeat) {
                        // The switch starts from the playlist's current mode, so each tap selects
                        // the next one.
                        final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        // The cycle is OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to
                        // OFF, each with its own toast.
                        switch (repeatMode) {
                                case OFF: {
                                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                        break;
                                }
                                case ONE_TRACK: {
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                        return;
                                }
                                case ALL_TRACKS: {
                                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                        return;
                                }
                                default: {
                                        return;
                                }
                        }
                }
        }

        /**
         * Decodes a context menu item: the group selects the action and the item id is the row.
         * Unknown groups go to the base class. A known group whose conditions fail still returns
         * true.
         */
        @Override
        public boolean onContextItemSelected(final MenuItem menuItem) {
                final int itemId = menuItem.getItemId();
                // An item id of -1 marks an item that this activity did not add.
                if (itemId == -1) {
                        return super.onContextItemSelected(menuItem);
                }
                final int groupId = menuItem.getGroupId();
                // Track info stores the row's item and opens the progress dialog, whose
                // onPrepareDialog starts the fetch.
                if (groupId == 6) {
                        if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                        item.type.isLiveStream();
                                        this.pendingTrackItem = item;
                                        this.showDialog(3);
                                }
                        }
                        return true;
                }
                switch (groupId) {
                        // The sound groups need WRITE_SETTINGS first. When it is missing, the
                        // request is parked and the settings screen is offered.
                        case 1: {
                                if (this.ringtoneMenuEnabled) {
                                        if (this.canWriteSystemSettings()) {
                                                this.setAsSoundAfterPermission(1, itemId);
                                                return true;
                                        }
                                        this.requestWriteSettingsPermission(1, itemId);
                                        return true;
                                }
                                break;
                        }
                        case 2: {
                                if (this.notificationMenuEnabled) {
                                        if (this.canWriteSystemSettings()) {
                                                this.setAsSoundAfterPermission(2, itemId);
                                                return true;
                                        }
                                        this.requestWriteSettingsPermission(2, itemId);
                                        return true;
                                }
                                break;
                        }
                        case 3: {
                                if (this.alarmMenuEnabled) {
                                        if (this.canWriteSystemSettings()) {
                                                this.setAsSoundAfterPermission(3, itemId);
                                                return true;
                                        }
                                        this.requestWriteSettingsPermission(3, itemId);
                                        return true;
                                }
                                break;
                        }
                        // Shares the row's listening text through a plain-text SEND intent,
                        // falling back to the station label when that text is empty.
                        case 4: {
                                if (this.shareMenuEnabled) {
                                        Intent intent = null;
                                        if (this.playlist != null) {
                                                final AudioItem item = this.playlist.getItem(itemId);
                                                if (item != null) {
                                                        final String listening = this.buildListeningText(item);
                                                        final String text = listening.length() == 0 ? this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationIndex)) : listening;
                                                        intent = new Intent("android.intent.action.SEND");
                                                        intent.setType("text/plain");
                                                        intent.putExtra("android.intent.extra.TEXT", text);
                                                }
                                                else {
                                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                        }
                                        else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                        if (intent != null) {
                                                this.startActivity(intent);
                                                return true;
                                        }
                                }
                                break;
                        }
                        // Download and play afterwards, for downloadable items that are not live
                        // streams. It builds a PLAY intent for this row, adds a PendingIntent that
                        // reloads the playlist file, and passes the PLAY intent wrapped in a
                        // PendingIntent to the download as its autoplay intent.
                        case 11: {
                                if (this.playlist != null) {
                                        final AudioItem item = this.playlist.getItem(itemId);
                                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                                // Each PendingIntent gets its own request code from
                                                // IdGenerator, because PendingIntents whose intents
                                                // differ only in extras and share a request code are
                                                // the same token.
                                                final int requestCode = IdGenerator.next();
                                                final Playlist playlist = this.playlist;
                                                final String title = item.title;
                                                final Intent playIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this, AudioService.class);
                                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", itemId);
                                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                                                if (playlist != null) {
                                                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID", playlist.id);
                                                }
                                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX", Radio168767_PlaylistManager.getActionPrefix());
                                                if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
                                                }
                                                final Intent loadIntent = Radio168767_PlaylistManager.createLoadIntent(this, "Radio168767_playlist.json");
                                                playIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                                if (autoplayIntent == null) {
                                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                        return true;
                                                }
                                                // A connected cache service takes the download
                                                // directly. Otherwise a DOWNLOAD intent with
                                                // AUTOPLAY set to true carries the same data.
                                                if (this.cacheService != null) {
                                                        this.cacheService.download(item.uri, false, true, autoplayIntent);
                                                }
                                                else {
                                                        final Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item.uri);
                                                        downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
                                                        downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                        this.startService(downloadIntent);
                                                }
                                                buildAnalyticsEventName();
                                                this.getActivityTitleForAnalytics();
                                                return true;
                                        }
                                }
                                break;
                        }
                        // Queues a download without playing, with the same downloadable and
                        // live-stream checks.
                        case 12: {
                                if (this.playlist != null) {
                                        final AudioItem item = this.playlist.getItem(itemId);
                                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                                if (this.cacheService != null) {
                                                        this.cacheService.queueDownload(item.uri);
                                                        return true;
                                                }
                                                final Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item.uri);
                                                downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
                                                this.startService(downloadIntent);
                                                return true;
                                        }
                                }
                                break;
                        }
                        // Cancelling needs the connected cache service; there is no intent
                        // fallback here.
                        case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                        final AudioItem item = this.playlist.getItem(itemId);
                                        if (item != null) {
                                                this.cacheService.cancelDownload(item.uri);
                                                return true;
                                        }
                                }
                                break;
                        }
                        // Both groups play the row.
                        case 14:
                        case 15: {
                                this.playTrackAt(itemId);
                                buildAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                        }
                        // Pause, and stop below, act only when the row is the current one of the
                        // playlist the service is playing.
                        case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoResume(false);
                                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                        return true;
                                }
                                break;
                        }
                        case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoResume(false);
                                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                        return true;
                                }
                                break;
                        }
                        // Restart from the beginning. For the current row the service's playback
                        // is reset too; for other rows only the stored progress is zeroed, and
                        // only when a cache service is present. The list is redrawn when something
                        // changed.
                        case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                        boolean changed = false;
                                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoResume(false);
                                                this.audioService.resetPlayback();
                                                if (this.cacheService != null) {
                                                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                                }
                                                changed = true;
                                        }
                                        else if (this.cacheService != null) {
                                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                                changed = true;
                                        }
                                        if (changed) {
                                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                        return true;
                                                }
                                        }
                                }
                                break;
                        }
                        // Deletes the cached file through the service, or with a DELETE intent
                        // when the service is not connected.
                        case 19: {
                                if (this.playlist != null) {
                                        final AudioItem item = this.playlist.getItem(itemId);
                                        if (item != null) {
                                                if (this.cacheService != null) {
                                                        this.cacheService.deleteCachedFile(item.uri);
                                                        return true;
                                                }
                                                final Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                                deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", item.uri);
                                                this.startService(deleteIntent);
                                                return true;
                                        }
                                }
                                break;
                        }
                        default: {
                                return super.onContextItemSelected(menuItem);
                        }
                }
                return true;
        }

        /**
         * Inflates the control bar into its stub, wires the buttons and sets up the list. It then
         * restores the saved dialog and spinner state and decides on auto-play and on how to
         * obtain the playlist.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
                this.setToolbarTitle(R.string.Radio168767_activity_title);
                final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
                if (viewStub != null) {
                        viewStub.setLayoutResource(R.layout.radio_controls);
                        // -1 is View.NO_ID, which leaves the inflated layout's own id in place.
                        viewStub.setInflatedId(-1);
                        if (viewStub.inflate() == null) {
                                viewStub.setVisibility(8);
                        }
                }
                if (this.playButton == null) {
                        this.playButton = (ImageButton) this.findViewById(R.id.play);
                }
                if (this.playButton != null) {
                        this.playButton.setOnClickListener(this);
                }
                if (this.pauseButton == null) {
                        this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
                }
                if (this.pauseButton != null) {
                        this.pauseButton.setOnClickListener(this);
                }
                if (this.stopButton == null) {
                        this.stopButton = (ImageButton) this.findViewById(R.id.stop);
                }
                if (this.stopButton != null) {
                        this.stopButton.setOnClickListener(this);
                }
                this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
                this.recyclerView.setHasFixedSize(true);
                this.layoutManager = new LinearLayoutManager(this);
                this.recyclerView.setLayoutManager(this.layoutManager);
                // The station index is chosen only once, on the first create of this instance.
                if (this.stationIndex == -1) {
                        this.stationIndex = StationLabels.getDefaultId(this);
                }
                boolean restoringTrackInfo;
                if (savedInstanceState != null) {
                        // The restore mirrors onSaveInstanceState key by key, and a pending info
                        // fetch counts as restoring track info.
                        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                        this.showingTrackInfo = restoringTrackInfo;
                        this.lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
                        this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                        if (this.pendingTrackItem != null) {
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
                        if (this.statusText != null) {
                                this.setTrackTitle(this.statusText);
                        }
                        this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
                        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }
                else {
                        restoringTrackInfo = false;
                }
                final Intent intent = this.getIntent();
                boolean fromNotification;
                if (intent != null) {
                        // AutoPlayTrack is read only on a fresh launch; on a recreated activity it
                        // stays -1.
                        this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                        fromNotification = intent.getBooleanExtra("fromNotification", false);
                }
                else {
                        fromNotification = false;
                }
                // A launch from a notification, or a recreation, does not auto-play.
                this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
                // When the manager is idle, an expandable playlist is loaded from the saved file
                // with a maximum age of 86400000 ms (24 hours), or 0 while track info is being
                // shown or restored. A plain playlist is built from the resource arrays at once.
                if (!Radio168767_PlaylistManager.isLoadingOrExpanding(this)) {
                        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168767_track_types, R.array.Radio168767_track_files);
                        if (this.playlistExpandable) {
                                this.refreshNeeded = true;
                                this.loadPlaylistService(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                        }
                        else {
                                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                                playlistExpander.path = "Radio168767/radio_playlist_594675_389039_168767";
                                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Radio168767_track_files, R.array.Radio168767_track_titles, R.array.Radio168767_track_descriptions, R.array.Radio168767_track_types);
                                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                                withTracks.shuffleMode = this.getShuffleModeSetting();
                                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                                withTracks.ownerClassName = this.getClass().getName();
                                this.playlist = withTracks.build();
                                this.refreshPlaylistView();
                        }
                }
                else {
                        // The manager is busy, so its broadcast will bring the playlist. Only the
                        // flags are recomputed, and only on a fresh start; the spinner shows while
                        // expanding.
                        if (savedInstanceState == null) {
                                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168767_track_types, R.array.Radio168767_track_files);
                        }
                        if (Radio168767_PlaylistManager.isExpanding(this)) {
                                this.showRefreshProgress();
                        }
                }
                // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on
                // this screen.
                this.setVolumeControlStream(3);
                AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
                final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
                if (defaultDisplay != null) {
                        this.lastRotation = defaultDisplay.getRotation();
                }
                // -1 derives the accent color from the toolbar theme until onToolbarSwatchReady
                // supplies one.
                this.applyThemeColors(-1);
        }

        @Override
        protected Dialog onCreateDialog(final int id) {
                // Dialog 2 is the track info dialog, and its OK and cancel clear showingTrackInfo.
                // Dialog 3 is an indeterminate progress dialog, and cancelling it stops the fetch
                // and discards the dialog.
                switch (id) {
                        case 2: {
                                // The view is kept in trackInfoView so that onPrepareDialog and
                                // onSaveInstanceState can reach its children.
                                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                                                Radio168767.this.showingTrackInfo = false;
                                        }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(final DialogInterface dialogInterface) {
                                                Radio168767.this.showingTrackInfo = false;
                                        }
                                }).create();
                        }
                        case 3: {
                                final ProgressDialog progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(final DialogInterface dialogInterface) {
                                                if (Radio168767.this.trackInfoTask != null) {
                                                        Radio168767.this.trackInfoTask.cancel(true);
                                                        Radio168767.this.trackInfoTask = null;
                                                        Radio168767.this.pendingTrackItem = null;
                                                        Radio168767.this.removeDialog(3);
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

        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
                final MenuInflater menuInflater = this.getMenuInflater();
                menuInflater.inflate(R.menu.radio_list_options_menu, menu);
                // Share is either pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or
                // removed.
                if (this.showShareAction) {
                        final MenuItem item = menu.findItem(R.id.share);
                        if (item != null) {
                                item.setShowAsAction(2);
                                if (item != null) {
                                        item.setShowAsAction(2);
                                        item.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                }
                else {
                        menu.removeItem(R.id.share);
                }
                // The refresh item is kept only while refreshNeeded, and a deferred spinner
                // request is replayed once the item exists.
                if (this.refreshNeeded) {
                        this.refreshMenuItem = menu.findItem(R.id.refresh);
                        if (this.progressPending) {
                                this.showRefreshProgress();
                        }
                }
                else {
                        this.refreshMenuItem = null;
                        menu.removeItem(R.id.refresh);
                }
                return super.onCreateOptionsMenu(menuInflater, menu, false);
        }

        @Override
        public void onDelayedAdLoad() {
                super.onDelayedAdLoad();
                AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onDestroy() {
                // Stops the fetch task and the blinking, and drops the service reference so later
                // callbacks find it null.
                if (this.trackInfoTask != null) {
                        this.trackInfoTask.cancel(true);
                        this.trackInfoTask = null;
                }
                this.pendingTrackItem = null;
                if (this.blinkTimer != null) {
                        this.blinkTimer.stop();
                }
                this.audioService = null;
                super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
                // true marks an item as handled here. The shuffle items set the mode but report
                // false, so the base class sees them too. The repeat items need a playlist.
                boolean handled;
                switch (item.getItemId()) {
                        case R.id.goto_current_track: {
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                handled = true;
                                break;
                        }
                        case R.id.refresh: {
                                // Refresh stores the list position first, because the new playlist
                                // scrolls back to it.
                                this.savePlaybackPosition();
                                this.expandPlaylist();
                                buildAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                handled = true;
                                break;
                        }
                        case R.id.repeat_mode_all: {
                                if (this.playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        handled = true;
                                        break;
                                }
                                handled = false;
                                break;
                        }
                        case R.id.repeat_mode_off: {
                                if (this.playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                                        handled = true;
                                        break;
                                }
                                handled = false;
                                break;
                        }
                        case R.id.repeat_mode_single: {
                                if (this.playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                        handled = true;
                                        break;
                                }
                                handled = false;
                                break;
                        }
                        case R.id.share: {
                                // Share prefers the service's now-playing text plus a shareable
                                // URI. Without a loaded track it uses this playlist's current row,
                                // and with nothing at all it uses the station label.
                                String s = "";
                                if (this.audioService != null && this.audioService.hasTrack()) {
                                        final String nowPlaying = this.audioService.getNowPlayingText();
                                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                                                s = this.getString(R.string.listening_to, nowPlaying);
                                        }
                                        final AudioItem currentItem = this.audioService.getCurrentItem();
                                        if (currentItem != null && currentItem.hasShareableUri()) {
                                                if (s.length() > 0) {
                                                        s = s + " ";
                                                }
                                                s = s + currentItem.uri;
                                        }
                                }
                                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                                        s = this.buildListeningText(this.playlist.getCurrentItem());
                                }
                                final String text = s.length() == 0 ? this.getString(R.string.listening_to, StationLabels.getLabel(this, this.stationIndex)) : s;
                                final Intent intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                                this.startActivity(intent);
                                handled = true;
                                break;
                        }
                        case R.id.shuffle_mode_off: {
                                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                                handled = false;
                                break;
                        }
                        case R.id.shuffle_mode_on: {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                                handled = false;
                                break;
                        }
                        case R.id.stop: {
                                if (this.audioService != null) {
                                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                handled = true;
                                break;
                        }
                        default: {
                                handled = false;
                                break;
                        }
                }
                if (!handled) {
                        return super.onOptionsItemSelected(item);
                }
                return true;
        }

        @Override
        protected void onPause() {
                super.onPause();
                // The list position and player state are saved on every pause, and
                // refreshPlaylistView scrolls back to that row.
                this.savePlaybackPosition();
                this.configChanging = false;
        }

        @Override
        protected void onPrepareDialog(final int n, final Dialog dialog) {
                super.onPrepareDialog(n, dialog);
                // Dialog 2 gets the title, or the no-title text, and each section (artist, album,
                // year, stats, description) shows heading, divider and text only when its text is
                // non-empty; otherwise all three are GONE. Dialog 3 starts the fetch for
                // pendingTrackItem, or is removed when there is none.
                if (n == 2) {
                        if (this.showingTrackInfo && this.trackInfoView != null) {
                                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                                if (textView != null) {
                                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                                }
                                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                                        if (viewById != null) {
                                                viewById.setVisibility(0);
                                        }
                                        if (viewById2 != null) {
                                                viewById2.setVisibility(0);
                                        }
                                        if (textView2 != null) {
                                                textView2.setText(this.trackInfoArtist);
                                                textView2.setVisibility(0);
                                        }
                                }
                                else {
                                        if (viewById != null) {
                                                viewById.setVisibility(8);
                                        }
                                        if (viewById2 != null) {
                                                viewById2.setVisibility(8);
                                        }
                                        if (textView2 != null) {
                                                textView2.setVisibility(8);
                                        }
                                }
                                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                                        if (viewById3 != null) {
                                                viewById3.setVisibility(0);
                                        }
                                        if (viewById4 != null) {
                                                viewById4.setVisibility(0);
                                        }
                                        if (textView3 != null) {
                                                textView3.setText(this.trackInfoAlbum);
                                                textView3.setVisibility(0);
                                        }
                                }
                                else {
                                        if (viewById3 != null) {
                                                viewById3.setVisibility(8);
                                        }
                                        if (viewById4 != null) {
                                                viewById4.setVisibility(8);
                                        }
                                        if (textView3 != null) {
                                                textView3.setVisibility(8);
                                        }
                                }
                                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                                        if (viewById5 != null) {
                                                viewById5.setVisibility(0);
                                        }
                                        if (viewById6 != null) {
                                                viewById6.setVisibility(0);
                                        }
                                        if (textView4 != null) {
                                                textView4.setText(this.trackInfoYear);
                                                textView4.setVisibility(0);
                                        }
                                }
                                else {
                                        if (viewById5 != null) {
                                                viewById5.setVisibility(8);
                                        }
                                        if (viewById6 != null) {
                                                viewById6.setVisibility(8);
                                        }
                                        if (textView4 != null) {
                                                textView4.setVisibility(8);
                                        }
                                }
                                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                                        if (viewById7 != null) {
                                                viewById7.setVisibility(0);
                                        }
                                        if (viewById8 != null) {
                                                viewById8.setVisibility(0);
                                        }
                                        if (textView5 != null) {
                                                textView5.setText(this.trackInfoShoutcast);
                                                textView5.setVisibility(0);
                                        }
                                }
                                else {
                                        if (viewById7 != null) {
                                                viewById7.setVisibility(8);
                                        }
                                        if (viewById8 != null) {
                                                viewById8.setVisibility(8);
                                        }
                                        if (textView5 != null) {
                                                textView5.setVisibility(8);
                                        }
                                }
                                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                                        if (viewById9 != null) {
                                                viewById9.setVisibility(0);
                                        }
                                        if (viewById10 != null) {
                                                viewById10.setVisibility(0);
                                        }
                                        if (textView6 != null) {
                                                textView6.setText(this.trackInfoDescription);
                                                textView6.setVisibility(0);
                                                // The saved scroll is applied by posting, so it runs
                                                // after the text has been laid out.
                                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                                if (scrollView != null) {
                                                        scrollView.post(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                        scrollView.scrollTo(0, Radio168767.this.trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                                return;
                                        }
                                }
                                else {
                                        if (viewById9 != null) {
                                                viewById9.setVisibility(8);
                                        }
                                        if (viewById10 != null) {
                                                viewById10.setVisibility(8);
                                        }
                                        if (textView6 != null) {
                                                textView6.setVisibility(8);
                                        }
                                }
                        }
                }
                else if (n == 3) {
                        final AudioItem item = this.pendingTrackItem;
                        if (item != null) {
                                // Live streams ask for listener stats, unless this URL failed
                                // before; then the info shows at once with empty stats.
                                if (item.type.isLiveStream()) {
                                        if (this.isNewTrackUrl(item.uri)) {
                                                this.pendingTrackItem = item;
                                                final StreamInfoTask.ResultListener statsListener = new StreamInfoTask.ResultListener() {
                                                        @Override
                                                        public void onResult(final ListenerStats stats) {
                                                                Radio168767.this.showTrackInfo(item, stats);
                                                        }

                                                        // A URL whose server gives no stats is not asked
                                                        // again; onResult follows with empty stats.
                                                        @Override
                                                        public void onError(final String url, final int code) {
                                                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_FORMAT) {
                                                                        Radio168767.this.lastCheckedUrl = url;
                                                                }
                                                        }
                                                };
                                                final StreamInfoTask streamInfoTask = new StreamInfoTask(statsListener);
                                                this.trackInfoTask = streamInfoTask;
                                                streamInfoTask.execute(new String[] { item.uri });
                                                return;
                                        }
                                        this.showTrackInfo(item, ListenerStats.empty());
                                        return;
                                }
                                this.pendingTrackItem = item;
                                final TrackInfoListener metadataListener = new TrackInfoListener() {
                                        @Override
                                        public void onTrackInfo(final TrackInfo trackInfo) {
                                                // The dialog shows the item's own title and description.
                                                final AudioItem result = item;
                                                Radio168767.this.showTrackInfo(result != null ? result : item, ListenerStats.empty());
                                        }
                                };
                                // Asset items open the file from the app's assets, prefixed by the
                                // playlist folder when there is one. Example: folder music and URI
                                // a.mp3 give music/a.mp3, while an empty folder gives a.mp3.
                                if (item.isAsset()) {
                                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                                        this.trackInfoTask = assetMetadataTask;
                                        try {
                                                final String url = item.uri;
                                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                                final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                                assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                                                return;
                                        }
                                        catch (IOException ex) {
                                                // If the asset cannot be opened, the fetch is
                                                // dropped and the progress dialog is removed on the
                                                // handler's thread.
                                                ex.printStackTrace();
                                                this.trackInfoTask = null;
                                                this.pendingTrackItem = null;
                                                if (this.handler != null) {
                                                        this.handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        Radio168767.this.removeDialog(3);
                                                                }
                                                        });
                                                }
                                                return;
                                        }
                                }
                                // Other items have their metadata read from their URI.
                                final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataListener);
                                this.trackInfoTask = streamMetadataTask;
                                streamMetadataTask.execute(new String[] { item.uri });
                                return;
                        }
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed.
                        if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                Radio168767.this.removeDialog(3);
                                        }
                                });
                        }
                }
        }

        @Override
        public boolean onPrepareOptionsMenu(final Menu menu) {
                return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
                // Request codes 1 to 3 come from setAsSoundAfterPermission and stand for ringtone,
                // notification and alarm, which become sound types 1, 2 and 4. An empty result
                // array, as when the request is interrupted, or a denial (non-zero) does nothing.
                // The pending request is cleared in every case.
                switch (n) {
                        case 1: {
                                if (array2.length > 0 && array2[0] == 0) {
                                        this.setSoundForTrack(this.pendingTrackIndex, 1);
                                }
                                break;
                        }
                        case 2: {
                                if (array2.length > 0 && array2[0] == 0) {
                                        this.setSoundForTrack(this.pendingTrackIndex, 2);
                                }
                                break;
                        }
                        case 3: {
                                if (array2.length > 0 && array2[0] == 0) {
                                        this.setSoundForTrack(this.pendingTrackIndex, 4);
                                }
                                break;
                        }
                        default: {
                                super.onRequestPermissionsResult(n, array, array2);
                                break;
                        }
                }
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
        }

        @Override
        protected void onRestart() {
                super.onRestart();
                // For expandable playlists, an EXPANDED status starts a fresh expansion and a
                // SAVED status reloads the file with the 24-hour maximum age. Other statuses leave
                // the list as it is.
                if (this.playlistExpandable) {
                        AdManager.reset();
                        final PlaylistStatus readStatus = Radio168767_PlaylistManager.readStatus(this);
                        if (readStatus == PlaylistStatus.EXPANDED) {
                                this.expandPlaylist();
                                return;
                        }
                        if (readStatus == PlaylistStatus.SAVED) {
                                this.loadPlaylistService(86400000L);
                        }
                }
        }

        @Override
        protected void onRestoreInstanceState(final Bundle bundle) {
                super.onRestoreInstanceState(bundle);
        }

        @Override
        protected void onResume() {
                super.onResume();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
                // Marks a configuration change in progress; the next onPause clears the mark.
                this.configChanging = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(final Bundle bundle) {
                // Saves the dialog, spinner and title state under the keys onCreate reads. The
                // scroll position is taken from the view and stored only while the info dialog is
                // showing.
                super.onSaveInstanceState(bundle);
                if (this.pendingTrackItem != null) {
                        bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
                }
                bundle.putString("LastBad7Html", this.lastCheckedUrl);
                bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
                if (this.showingTrackInfo && this.trackInfoView != null) {
                        final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
                        if (viewById != null) {
                                this.trackInfoScrollY = viewById.getScrollY();
                                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                        }
                }
                bundle.putString("TrackInfoTitle", this.trackInfoTitle);
                bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
                bundle.putString("TrackInfoArtist", this.trackInfoArtist);
                bundle.putString("TrackInfoYear", this.trackInfoYear);
                bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
                bundle.putString("TrackInfoDescription", this.trackInfoDescription);
                bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
                bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
                bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
                bundle.putString("StatusText", this.statusText);
        }

        @Override
        protected void onStart() {
                super.onStart();
                // Binds the audio service once, asking for START with player type 3. It registers
                // the three local receivers if they are not yet registered, then refreshes the
                // controls from any service that is already bound.
                this.sourceMode = PodcastPreferences.getPlayerType(this);
                if (!this.serviceBound && !this.bindRequested) {
                        this.bindRequested = true;
                        final Intent intent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this, AudioService.class);
                        intent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
                        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                if (this.audioServiceReceiver == null) {
                        final IntentFilter intentFilter = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
                        intentFilter.addCategory("android.intent.category.DEFAULT");
                        this.audioServiceReceiver = new AudioServiceReceiver();
                        if (this.audioServiceReceiver != null) {
                                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
                        }
                }
                if (this.ringtoneReceiver == null) {
                        final IntentFilter intentFilter3 = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
                        intentFilter3.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
                        intentFilter3.addCategory("android.intent.category.DEFAULT");
                        this.ringtoneReceiver = new SetRingtoneReceiver();
                        if (this.ringtoneReceiver != null) {
                                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
                        }
                }
                if (this.playlistReceiver == null) {
                        final IntentFilter intentFilter4 = new IntentFilter("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentFilter4.addAction("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentFilter4.addAction("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intentFilter4.addAction("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentFilter4.addAction("com.renmelin.popularacudedicatii.Radio168767.PlaylistManager.broadcast.ERROR");
                        intentFilter4.addCategory("android.intent.category.DEFAULT");
                        this.playlistReceiver = new PlaylistManagerReceiver();
                        if (this.playlistReceiver != null) {
                                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
                        }
                }
                this.refreshPlaybackUi();
        }

        @Override
        protected void onStop() {
                super.onStop();
                // Saves the playlist when it is expandable and the manager is not already saving
                // or expanding. It then cancels cache reconciliation, unbinds, unregisters the
                // receivers and drops the title view and seek bar references, which setTrackTitle
                // and resetProgress look up again.
                if (this.playlistExpandable && !Radio168767_PlaylistManager.isSavingOrExpanding(this)) {
                        this.savePlaylist();
                }
                if (this.cacheSyncTask != null) {
                        this.cacheSyncTask.cancel(true);
                        this.cacheSyncTask = null;
                }
                if (this.serviceBound) {
                        this.unbindService(this.audioConnection);
                        this.serviceBound = false;
                        this.bindRequested = false;
                }
                if (this.audioServiceReceiver != null) {
                        this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
                        this.audioServiceReceiver = null;
                }
                if (this.ringtoneReceiver != null) {
                        this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
                        this.ringtoneReceiver = null;
                }
                if (this.playlistReceiver != null) {
                        this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
                        this.playlistReceiver = null;
                }
                this.trackTitleView = null;
                this.seekBar = null;
                this.hideRefreshProgress();
        }

        @Override
        protected void onToolbarSwatchReady(final int n, final int accentColor) {
                // A swatch color of -1 leaves the control bar background unchanged; the accent
                // color is applied either way.
                if (n != -1) {
                        this.toolbarColor = n;
                        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
                        if (linearLayout != null) {
                                linearLayout.setBackgroundColor(this.toolbarColor);
                        }
                }
                this.applyThemeColors(accentColor);
        }

        @Override
        protected void onUserLeaveHint() {
        }

        @Override
        protected void setContentView() {
                // The audio_main layout holds the control stub, the list and the ad container that
                // onCreate looks up.
                this.setContentView(R.layout.audio_main);
        }
}
