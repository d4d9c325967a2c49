/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, drives a bound AudioService
 * with start-service intents and takes state, position and now-playing text back from its local
 * broadcasts. The playlist is built at once from resource arrays or, when they need expanding, is
 * loaded or expanded by Radio168738_PlaylistManager, which passes it through a static slot and a
 * broadcast to PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters, so callbacks only arrive between those calls.
 * Sound-setting actions carry pendingPermRequest and pendingPermTarget across permission dialogs
 * and result callbacks, and track details come from background lookup tasks shown in managed
 * dialogs.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter reports row taps and long presses straight back into
 * playTrack and onCreateContextMenu.
 */
public class Radio168738 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. onCreateContextMenu stores the track index as the item id, so
	 * onContextItemSelected switches on the group id. The three sound-setting ids are also used as
	 * permission request codes, which is how onRequestPermissionsResult knows which sound type to
	 * set.
	 */
	private static final int IDM_TRACK_CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int IDM_TRACK_CONTEXT_MENU_SHARE = 4;
	private static final int IDM_TRACK_CONTEXT_MENU_DETAILS = 6;
	private static final int IDM_TRACK_CONTEXT_MENU_DOWNLOAD_PLAY = 11;
	private static final int IDM_TRACK_CONTEXT_MENU_PRELOAD = 12;
	private static final int IDM_TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int IDM_TRACK_CONTEXT_MENU_PLAY = 14;
	private static final int IDM_TRACK_CONTEXT_MENU_RESUME = 15;
	private static final int IDM_TRACK_CONTEXT_MENU_PAUSE = 16;
	private static final int IDM_TRACK_CONTEXT_MENU_STOP = 17;
	private static final int IDM_TRACK_CONTEXT_MENU_RESET = 18;
	private static final int IDM_TRACK_CONTEXT_MENU_DELETE = 19;
	/**
	 * Taken from the menu resource rather than a literal, because onOptionsItemSelected compares
	 * it with menu item ids; choosing it only shows the no-current-track toast.
	 */
	private static final int IDM_GOTO_CURRENT_TRACK = R.id.goto_current_track;
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. They share
	 * numbers with menu group ids, but the two sets are only compared within their own callbacks.
	 */
	private static final int IDD_TRACK_INFO = 2;
	private static final int IDD_TRACK_LOOKUP = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
	 * matched again in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Maximum age sent with the playlist manager's LOAD action from onCreate and onRestart;
	 * onCreate sends 0 instead when a track-info dialog or lookup is being restored.
	 */
	private static final long CACHE_REFRESH_THRESHOLD_MILLISECS = 86400000;

	private static boolean enabledByDefault = true;
	/**
	 * Static helper shared by every instance, queried in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState, restored in onCreate and compared with the no_track string by
	 * AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; stays null before the
	 * first connection, which is why nearly every caller checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver broadcastReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask metadataTask;
	/**
	 * Root of the track-info dialog layout, inflated in onCreateDialog and filled field by field
	 * in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the info dialog so that onSaveInstanceState can
	 * store it and a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being looked up. It is set before showDialog(IDD_TRACK_LOOKUP), read
	 * by onPrepareDialog to start the lookup, saved as a parcelable, and cleared when the lookup
	 * finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last stream whose statistics lookup failed with an error other than ERROR_IO;
	 * isDifferentFromLastBad consults it so that stream is not looked up again. Saved and restored
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding through the playlist manager; it chooses
	 * the loading path in onCreate, allows saving in onStop and triggers reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; consumed once, by
	 * whichever of onServiceConnected or refreshList first sees both a service and a playlist.
	 */
	private boolean autoPlayOnStart;
	private boolean activityPaused;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded while an expansion runs; null before the menu
	 * is built or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh indicator that arrived before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlist expandability
	 * in onCreate and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up; both dialog buttons and cancel reset it, and onCreate
	 * reads the saved value to pick the load age.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. onServiceConnected may replace it with the service's own
	 * instance when they come from the same source, and the playlist manager receiver replaces it
	 * with each loaded or expanded list.
	 */
	private Playlist playlist;
	private CacheBinding playlistLoader;
	/**
	 * View references found lazily with findViewById when first needed; onStop drops the title and
	 * seek bar references so they are found again after restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate replaces it with StationLabels.getDefaultId; passed to
	 * StationLabels.getLabel to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Permission request code and target track index waiting for a user decision; -1 means nothing
	 * pending. Set when a sound-setting request starts, reset after the result, a cancel or a
	 * denial.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermTarget = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast through setText, so a new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyToolbarTheme; primaryColor tints the control icons and
	 * colours the title and time text.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect.
	 * serviceBindRequested keeps onStart and playTrack from calling bindService again while a
	 * connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context menu and its actions. With these values,
	 * onCreateContextMenu adds only the details and share entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Phase of the pause blink; the blink runnable shows the time when this is true and then flips
	 * it.
	 */
	private boolean progressVisible = false;
	/**
	 * Created with the activity, so lookup-task callbacks can post dialog changes back to the
	 * thread that created it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation;
	 * -1 means none. Takes precedence over autoPlayOnStart and is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the AudioService from its binder, syncs the controls and decides which playlist
	 * object the screen and the service share before any auto-play starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; its get() result is stored as is, and
			// the null checks below cover the case where it yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			Playlist currentPlaylist;

			syncPlaybackUi();
			// Reopening the screen while this playlist is paused resumes the blinking time display
			// at once, instead of waiting for the next STATE_CHANGED broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			// Reconciles playlists only when both sides exist. A non-empty service playlist that
			// isSameAs rejects is left in place; only an empty or missing one is replaced by this
			// screen's list.
			if (playlist != null && audioService != null) {
				currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// The service already has a playlist from the same source, so use its copy
					if (playlist.isSameAs(currentPlaylist)) {
						// Adopting the service's instance means later index changes made on either
						// side act on one shared playlist object, and the adapter is pointed at it
						// too.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				else {
					// The audio service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist. For example, a paused track from this same playlist is left paused
				// rather than restarted from the auto-play index.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit index wins over autoPlayOnStart; both flags are cleared so
				// refreshList cannot start playback a second time, and the return skips the
				// start-from-0 branch.
				if(autoPlayTrackIndex >= 0) {
					if(canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if(canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; cacheBound and audioCacheService follow it, and a
	 * disconnect also drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// selectFile is called before loadAndMerge, so the merge of this screen's cache data
			// happens after the file is chosen.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio168738_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick shows the time when progressVisible is true and hides it otherwise,
				// then flips the flag, so successive ticks alternate; stopTimeBlink forces it
				// visible again.
				if (progressVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and writes the position to the seek bar and
	 * time text. It re-posts itself only while isPlaying is true, so a pause or stop ends the
	 * loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar receives -1 as
					// given and the text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// Same update without a seek bar, re-posting through the time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so the write-settings step
	 * is skipped there.
	 */
	private boolean canWriteSettings(){
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, counts as absent and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A null uri gives false, so such a stream skips the network lookup and gets empty stats, the
	 * same as a uri that failed before.
	 */
	private boolean isDifferentFromLastBad(String mediaUri){
		return mediaUri != null && !mediaUri.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or with a null or empty file name; otherwise checks
	 * whether the file exists at the path the cache service builds for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True when the service holds a playlist isSameAs accepts, whatever its player state; it means
	 * "this screen's playlist is loaded in the service", not "audio is playing".
	 */
	private boolean isPlayingThisPlaylist(){
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Collapsing the refresh action view hides the progress indicator; the pending flag is cleared
	 * as well so onCreateOptionsMenu does not replay it.
	 */
	private void clearRefreshPending(){
		if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * When the menu item already exists its action view is expanded at once; otherwise the request
	 * is stored in progressPending and replayed by onCreateOptionsMenu once the item is found.
	 */
	private void setRefreshPending(){
		boolean pending;

		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else pending =  true;
		progressPending = pending;
	}

	private void startTimeBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Also forces the time view visible, because the blink may have stopped on its hidden phase;
	 * does nothing while the time view is not yet found.
	 */
	private void stopTimeBlink() {
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes both bar and time text.
	 */
	private void resetProgress() {
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back-press or a touch outside the dialog.
	 */
	private void showConfirmDialog(String mb, DialogInterface.OnClickListener l,
			DialogInterface.OnCancelListener cl){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mb).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).
			setOnCancelListener(cl).create().show();
	}

	/**
	 * The manager is handed the playlist through its static current-playlist slot before the SAVE
	 * intent is sent, because the intent itself carries only the file name.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.SAVE", null,
				this, Radio168738_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168738_playlist.json");
		Radio168738_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 means no swatch colour: the text colour is taken from the toolbar_theme attribute, and if
	 * that attribute is missing primaryColor keeps its earlier value. secondaryColor is then a
	 * tint derived from primaryColor in the same theme.
	 */
	private void applyToolbarTheme(int swatchTextColor){
		if(swatchTextColor == -1){
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	    		primaryColor = swatchTextColor;
			}
	    }
    	else {
    		primaryColor = swatchTextColor;
    	}
		secondaryColor = primaryColor;
    	int activityTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    	if (activityTheme != 0) {
    		secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, activityTheme), primaryColor);
    	}

    	// Tints the play, pause and stop icons and colours the title and time text; any view not
    	// present in the inflated controls is skipped.
    	ImageView iv = (ImageView) findViewById(R.id.play);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	iv = (ImageView) findViewById(R.id.pause);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if(tv != null) tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.stop);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Saves the list position and, when a playlist exists, its player state name and current index
	 * to this activity's private preferences with a synchronous commit. Nothing is written while
	 * layoutManager is null.
	 */
	private void savePlaybackState(){
		int firstPos = 0;

		if(layoutManager != null){
			firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when no row is fully visible, such as on an empty list, and
			// is stored as 0.
			if(firstPos == RecyclerView.NO_POSITION) firstPos = 0;

			// Store the current list scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null){
					int index = firstPos;
					editor.putInt("listIndex", index);

					// Store the current player state and track
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}	
	}

	/**
	 * Maps the three RingtoneManager types to their display strings for error toasts; any other
	 * type throws IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Named preferences file shared by any code opening the same name; it holds PLAYLIST_MODE and
	 * REPEAT_MODE, while list position and player state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.renmelin.popularacudedicatii.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: saved PLAYLIST_MODE, then the local playlist, then the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw, and a local
	 * playlist whose shuffleMode is null yields null because the later branches are skipped.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Lower-cases the type and appends a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Attaches or refreshes the adapter, restores the scroll position stored by savePlaybackState,
	 * and then runs the same auto-play rules as onServiceConnected, for the case where the
	 * playlist arrives after the service connected.
	 */
	private void refreshList() {
		if(recyclerView == null) return;

		// The adapter is created once, with this activity as click and context-menu listener;
		// later calls only swap its playlist.
		if(recyclerView.getAdapter() == null){
			int view = R.layout.audio_list_row_radio168738;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, view);
            recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		int firstPos = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null){
			firstPos = prefs.getInt("listIndex", firstPos);
			if(layoutManager != null){
				layoutManager.scrollToPosition(firstPos);
			}
		}

		if(playlist != null && audioService != null) {
			boolean sameTrack;
			// The auto-play index is consumed even when the service state blocks playback, so it
			// never fires later; for example, with the service playing another track nothing
			// starts and the index becomes -1.
			if(autoPlayTrackIndex >= 0) {
				sameTrack = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !sameTrack)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without a pending index or start flag nothing more is needed, and
				// autoPlayOnStart is already false.
				if (!autoPlayOnStart) return;
				sameTrack = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !sameTrack)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}

	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.LOAD", null,
				this, Radio168738_PlaylistManager.class);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168738_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts a full rebuild. A skeleton playlist with path, modes and owner class goes into the
	 * manager's static slot, and the intent names the four resource arrays and the file to save to
	 * after expanding. The refresh indicator stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * clears it.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio168738_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio168738/radio_playlist_594675_389039_168738";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		// Repeat always starts OFF here, and the receiver resets it to OFF again when the expanded
		// list arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio168738_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio168738_track_files);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio168738_track_titles);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio168738_track_descriptions);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio168738_track_types);
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.FILENAME",
				"Radio168738_playlist.json");
		intent.putExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		setRefreshPending();
	}

	/**
	 * statusText is updated before the view lookup so the text survives even when the title view
	 * is not found.
	 */
	private void setTrackTitle(String text){
		statusText = text;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTimeText(String text){
		if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Applies the mode to the service and to the local playlist and stores its name under
	 * REPEAT_MODE; the toast appears only for a non-empty message, so menu selections pass null
	 * and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message){
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(playlist != null){
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object, and
	 * stores it under PLAYLIST_MODE, which getPlaylistShuffleMode reads before any playlist value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message){
		if(playlist != null){
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}
		else{
			servicePlaylist = null;
		}
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Records the request and target first so every exit path can find them. Without the storage
	 * grant it either explains through a dialog and then asks, or asks at once, and
	 * onRequestPermissionsResult finishes the job. With the grant it sets the sound now and clears
	 * the pending values.
	 */
	private void setRingtoneWithPermission(int request, int index){
		pendingPermRequest = request;
		pendingPermTarget = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK
								ActivityCompat.requestPermissions(Radio168738.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								// See handling of result in onRequestPermissionsResult()
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingPermRequest = -1;
								pendingPermTarget = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermRequest = -1;
							pendingPermTarget = -1;
						}
					});
			} else {
				// The request code is the menu group id, which onRequestPermissionsResult maps
				// back to a ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request);
			}
		}
		else {
			// We do have permission
			switch(request) {
			case IDM_TRACK_CONTEXT_MENU_SET_RINGTONE:
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				 break;
			case IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND:
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default: 
				// (do nothing)
			}
			pendingPermRequest = -1;
			pendingPermTarget = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this app; onActivityResult checks
	 * the grant again and re-enters setRingtoneWithPermission with the stored request and index.
	 */
	private void requestWriteSettingsPermission(int request, int index) {
		pendingPermRequest = request;
		pendingPermTarget = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.renmelin.popularacudedicatii"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						// See handling of result in onActivityResult()
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel
						pendingPermRequest = -1;
						pendingPermTarget = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermRequest = -1;
					pendingPermTarget = -1;
				}
			});
	}

	/**
	 * Builds "title (year, artist, album)" from whichever parts are non-empty, appends the uri
	 * when the item reports it as shareable, and wraps the result in the listening_to format. For
	 * example, title "Song", year "1999" and album "Best" give "Song (1999, Best)". An empty title
	 * falls back to the bare uri.
	 */
	private String describeTrack(AudioItem trackItem) {
		String name = "";
		String track = "";
		if(trackItem != null) {
			track = trackItem.title;
			if (track != null && track.length() > 0) {
				String year = trackItem.year;
				String artist = trackItem.artist;
				String album = trackItem.album;

				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				name = track;
				if (hasYear || hasArtist || hasAlbum) {
					name += " (";
					if (hasYear) {
						name += year;
						if (hasArtist) {
							name += ", " + artist;
							if (hasAlbum) {
								name += ", " + album;
							}
						}
						else if (hasAlbum) {
							name += ", " + album;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
					}
					else {
						name += album;
					}
					name += ")";
				}

				if(trackItem.hasShareableUri()) {
					if(name.length() > 0) name += " ";
					name += trackItem.uri;
				}
			}
			else {
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					name = trackItem.uri;
				}

			}
		}

		// A null item still yields the listening_to text with an empty name.
		name  = getString(R.string.listening_to, name);

		return name;
	}

	/**
	 * false forces the play button visible and pause hidden. true shows pause only when the
	 * service holds this playlist, which is checked again here rather than taken from the caller.
	 */
	private void updatePlayPauseButtons(boolean show){
		boolean isPlaying = show ? isPlayingThisPlaylist() : false;

		if (isPlaying) {
			if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
			if(playButton != null) playButton.setVisibility(View.GONE);
		} else {
			if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
			if(playButton != null) playButton.setVisibility(View.VISIBLE);
		}
		if (isPlaying) {
			if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
			if(pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
		} else {
			if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
			if(pauseButton != null) pauseButton.setVisibility(View.GONE);
		}
	}

	// -------------------------------------------------------------------------
	// Global events
	// -------------------------------------------------------------------------

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative positions are ignored, so the adapter can report taps that map to no row
		// without starting anything.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the row in the local playlist, resolves the item through the adapter, hands the
	 * playlist to the service and sends it a play intent with the index. If no item or no service
	 * exists, only the selection changes. When not yet bound it binds, and onServiceConnected then
	 * syncs the UI.
	 */
	private void playTrack(int index){
		if(playlist != null){
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if(trackItem == null || audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoResume(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		// Dropping the title view makes syncPlaybackUi take the new now-playing text instead of
		// keeping the old one.
		trackTitleView = null;

		if(!serviceBound){
			serviceBindRequested = true;
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			return;
		}
		syncPlaybackUi();
	}

	/**
	 * Works only while the service holds this playlist. It sets the title only when the view
	 * reference was dropped, shows the current time or 0:00, and starts the one-second progress
	 * loop when the service is playing.
	 */
	private void syncPlaybackUi(){
		int currentPosMillisecs;
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasTrack()) {
				// Have loaded an item to play / pause
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				currentPosMillisecs = audioService.getPosition();
				if (currentPosMillisecs != -1) {
					String timeString = TimeFormatter.format(currentPosMillisecs);
					setTimeText(timeString);
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if(timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				// Not playing any track, so reset to zero
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track selected
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					if (!current.isSameAs(newList)) {
						return;
					}
					// Carries the selection across. The service's own index is kept while it still
					// points at the playing item; otherwise the item is searched in the new list,
					// first as an item and then by uri. For example, if the playing track moved
					// from index 4 to index 6, indexOf yields 6. An index that stays invalid
					// leaves the new list's selection alone.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateContextMenu; -1 marks an entry not
		// built there and goes to the superclass.
		int index = item.getItemId();
		if(index == -1) return super.onContextItemSelected(item);

		AudioItem trackItem = null;
		switch(item.getGroupId()) {
		// Sound entries check the write-settings grant first and the storage permission second;
		// each branch consumes the selection even when the feature switch is off.
		case IDM_TRACK_CONTEXT_MENU_SET_RINGTONE:
			if(ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(IDM_TRACK_CONTEXT_MENU_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(IDM_TRACK_CONTEXT_MENU_SET_RINGTONE, index);
				}
			}
			return true;
		case IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if(notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND,
						index);
				} else {
					requestWriteSettingsPermission(IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND,
						index);
				}
			}
			return true;
		case IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND:
			if(alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND, index);
				}
			}
			return true;
		// Builds a plain-text share of the track description and opens the chooser; a missing
		// playlist or item only shows an error toast.
		case IDM_TRACK_CONTEXT_MENU_SHARE:
			if(shareAllowed) {
				Intent shareIntent = null;

				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						String name = describeTrack(trackItem);
						if(name.length() == 0) {
							name = getString(R.string.listening_to, StationLabels.getLabel(this, themeColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, name);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Stores the track and opens the lookup dialog; onPrepareDialog starts the actual lookup
		// from pendingTrackItem.
		case IDM_TRACK_CONTEXT_MENU_DETAILS:
			if(playlist != null) {
				trackItem = playlist.getItem(index);
				if(trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(IDD_TRACK_LOOKUP);
				}
			}
			return true;
		// Builds a PendingIntent that starts AudioService PLAY for this index with the playlist
		// id, the manager's preference prefix, the title and a nested PendingIntent that reloads
		// the saved playlist. The cache service fires it once the download ends. Live streams and
		// items that are not downloadable are skipped.
		case IDM_TRACK_CONTEXT_MENU_DOWNLOAD_PLAY:
			if(playlist != null) trackItem = playlist.getItem(index);
			if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()){
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = trackItem.title;
				Intent download = new Intent("com.renmelin.popularacudedicatii.audio.action.PLAY", null, this,
					AudioService.class);
				download.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
				download.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					download.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_ID",
							currentPlaylist.id);
				}
				download.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_MANAGER_PREFIX",
						Radio168738_PlaylistManager.getPrefsName());
				if (title != null && !title.isEmpty()) {
					download.putExtra("com.renmelin.popularacudedicatii.extra.TITLE", title);
				}
				Intent loadIntent = Radio168738_PlaylistManager.createLoadIntent(this,
						"Radio168738_playlist.json");
				download.putExtra("com.renmelin.popularacudedicatii.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent playIntent = PendingIntent.getService(this, requestCode, download, 0);
				// Without a PendingIntent nothing is downloaded and an error toast is shown.
				if (playIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise a DOWNLOAD intent with
				// AUTOPLAY set starts it and carries the same play intent.
				if(audioCacheService != null) {
					audioCacheService.download(trackItem.uri, false, true, playIntent);
				}
				else {
					Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY_INTENT", playIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		// Queues a download without auto-play, with the same bound-service or intent fallback as
		// download-and-play.
		case IDM_TRACK_CONTEXT_MENU_PRELOAD:
			if(playlist != null) trackItem = playlist.getItem(index);
			if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()){
				if(audioCacheService != null) {
					audioCacheService.queueDownload(trackItem.uri);
				}
				else {
					Intent downloadIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
					downloadIntent.putExtra("com.renmelin.popularacudedicatii.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		// Cancelling needs a bound cache service; there is no intent fallback here.
		case IDM_TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD:
			if(playlist != null && audioCacheService != null) {
				trackItem = playlist.getItem(index);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			return true;
		// Play and resume share playTrack, which resumes when the service already holds this
		// index.
		case IDM_TRACK_CONTEXT_MENU_PLAY:
		case IDM_TRACK_CONTEXT_MENU_RESUME:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the row is the current track of the playlist the service
		// holds, so a long press on another row does nothing.
		case IDM_TRACK_CONTEXT_MENU_PAUSE:
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)){
				// Pause
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
			return true;
		case IDM_TRACK_CONTEXT_MENU_STOP:
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)){
				// Stop
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
			return true;
		// For the current track the service playback is reset and the stored progress set to 0;
		// for any other row only the stored progress is reset, and only with a bound cache
		// service. The list is redrawn whenever something was reset.
		case IDM_TRACK_CONTEXT_MENU_RESET:
			if(audioService != null && playlist != null) {
				boolean stopTrack = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					// The selected item is the current playlist & track 
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.resetPlayback();
					if(audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					}
					stopTrack = true;
				}
				else if(audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
					stopTrack = true;
				}
				if(stopTrack){
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Deletes the cached copy of the track, through the bound cache service or a DELETE
		// intent.
		case IDM_TRACK_CONTEXT_MENU_DELETE:
			if(playlist != null) trackItem = playlist.getItem(index);
			if(trackItem != null) {
				if(audioCacheService != null){
					audioCacheService.deleteCachedFile(trackItem.uri);
				}
				else {
					Intent deleteIntent = new Intent("com.renmelin.popularacudedicatii.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.renmelin.popularacudedicatii.extra.FROM_URI", trackItem.uri);
					startService(deleteIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Entries are built only for a valid index; each one carries the index as its item id so
		// onContextItemSelected can find the track.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);
			if(trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(IDM_TRACK_CONTEXT_MENU_DETAILS, index, 0, R.string.audio_context_menu_track_info);
			}
			else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs telephony as well; setRingtoneOrSound repeats that check.
			if(ringtoneAllowed && hasTelephony()){
				// If telephony absent, don't allow selection
				menu.add(IDM_TRACK_CONTEXT_MENU_SET_RINGTONE, index,
					0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed){
				menu.add(IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND, index,
					0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND, index,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(IDM_TRACK_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent returnIntent) {
		// Back from the settings screen the grant is checked again. When granted and a request is
		// still stored, the storage-permission step runs; otherwise the pending values are
		// cleared.
		switch(requestCode) {
		case REQUEST_MANAGE_WRITE_SETTINGS:
			if(canWriteSettings()) {
				if(pendingPermRequest != -1 && pendingPermTarget != -1) {
					setRingtoneWithPermission(pendingPermRequest, pendingPermTarget);
				}
			}
			else{
				pendingPermRequest = -1;
				pendingPermTarget = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);	
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {

		// Hands the screen's playlist to the service and starts playing its current index, which
		// is 0 only when there is no playlist.
		case R.id.play:
		{
			if(audioService != null){
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = 0;
				if(playlist != null) index = playlist.getCurrentIndex();
				serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.TRACK_INDEX", index);
				serviceIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}

		case R.id.pause:
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			break;
		}
		case R.id.stop:
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			break;
		}
		// While the service holds this playlist it moves through its own intents; otherwise only
		// the local selection moves and the list is redrawn, with no playback started.
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}
			break;
		case R.id.next: 
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}
			break;

		// Anything other than SEQUENTIAL, including null, turns shuffle off; SEQUENTIAL turns it
		// on.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
			if(shuffle == Playlist.ShuffleMode.SEQUENTIAL){
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist or a
		// null mode as OFF.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeat){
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

			break;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, that telephony exists; each failure shows its
	 * own toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneOrSound(int index, int type) {
    	String state;
    	
    	state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can set ringtone or sound
			AudioItem trackItem = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					trackItem = playlist.getItem(index);
				}
				if(trackItem != null){
					if (!trackItem.type.isLiveStream()) {
						if(!hasTelephony() &&
								type == RingtoneManager.TYPE_RINGTONE) {
							// Denied on Wi-Fi only tablets
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							return;
						}
						Intent serviceintent = new Intent(this, SetRingtoneService.class);
						serviceintent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_ITEM", trackItem);
						serviceintent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceintent.putExtra("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceintent);
					}
					else {
						String text = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	}
    	else {
    		// Ringtones and sounds require external storage
    		String text = getString(
    			R.string.unable_to_set_no_external_storage,
    			getRingtoneTypeName(type));
    		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    	}
	}
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio168738_activity_title);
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
	public String[] getParentClassNamesArray(){
		String [] classNames;

		// Parent class names come from a string array resource rather than code.
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static shared helper with this activity and the name "material".
		boolean reachable = sharedHelper.isReachable(
			this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio168738_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls with the id set in radio_controls; if inflation
			// returns null the stub is hidden.
			stub.setInflatedId(ViewStub.NO_ID);
			if(stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = StationLabels.getDefaultId(this);
		}

		boolean trackInfoPending;
		// A lookup that was still running when the old instance went away counts as pending, just
		// like a showing dialog, so the playlist load below uses age 0.
		if(bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) trackInfoPending = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);

			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Auto-play extras apply only to a fresh creation, never to a recreation after
			// rotation.
			autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = bundle == null && ! fromNotification;

		// When the manager is idle an expandable playlist is requested from it and arrives later
		// by broadcast; any other playlist is built here from the resource arrays and shown at
		// once.
		if(!Radio168738_PlaylistManager.isLoading(this)) {
			// No saved playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio168738_track_types,
					R.array.Radio168738_track_files);
			if(playlistExpandable){
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !trackInfoPending ?
					CACHE_REFRESH_THRESHOLD_MILLISECS : 0; // 24 hours
				loadPlaylist(maxAge);
			}
			else{
				// Non-expandable lists are built synchronously, so refreshList can run immediately
				// without the playlist manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio168738/radio_playlist_594675_389039_168738";
				expander = expander.fromResources(this,
						R.array.Radio168738_track_files,
						R.array.Radio168738_track_titles,
						R.array.Radio168738_track_descriptions,
						R.array.Radio168738_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The manager is still working: a fresh start recomputes expandability, while a
			// recreation keeps the restored flags, and a running expansion shows the refresh
			// indicator again.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
										R.array.Radio168738_track_types,
										R.array.Radio168738_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio168738_PlaylistManager.isExpanding(this)) {
				// Saved, but expansion task had been running
				setRefreshPending();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme for the theme's own text colour until onToolbarSwatchReady
		// supplies one.
		applyToolbarTheme(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		// The view is kept in trackInfoView because onPrepareDialog fills it; both OK and cancel
		// clear showingTrackInfo so a later restore does not show the dialog again.
		case IDD_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							}
					).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		// Cancelling the progress dialog cancels the running task and removes the dialog so the
		// next lookup builds it fresh; with no task running the cancel does nothing more.
		case IDD_TRACK_LOOKUP:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(IDD_TRACK_LOOKUP);
					}
				}
			});
			return progressDialog;
		default: return super.onCreateDialog(id);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		MenuItem item;

		// Inflate the menu; this adds items to the action bar
		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuShown) {
			if ((item = menu.findItem(R.id.share)) != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			// A refresh requested before the menu existed is shown here; setRefreshPending finds
			// the item and resets the pending flag.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) setRefreshPending();
		}
		else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater,menu,false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops the lookup, the blink timer and the service reference so no callback reaches a
		// destroyed screen.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		if(progressBlinker != null) {
			progressBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done;

		// Handle item selection
		switch (item.getItemId()) {
		case IDM_GOTO_CURRENT_TRACK:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it once the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			done = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				done = true;
				break;
			}
			done = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				done = true;
				break;
			}
			done = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				done = true;
				break;
			}
			done = false;
			break;
		case R.id.share:
			// Share text preference: the service's now-playing text unless it equals no_track,
			// plus the current item's uri when shareable; otherwise the selected playlist track;
			// otherwise the station label from themeColor.
			String name = "";
			String text;
			if(audioService != null && audioService.hasTrack()) {
				text = audioService.getNowPlayingText();
				if(text != null && text.length() > 0 &&
					!text.equals(getString(R.string.no_track))) {
					name = getString(R.string.listening_to, text);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUri()) {
					if (name.length() > 0) name += " ";
					name += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				name = describeTrack(playlist.getCurrentItem());
			}
			if(name.length() == 0) {
				// Before any track playing or playlist track selected
				name = getString(R.string.listening_to, StationLabels.getLabel(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, name);
			startActivity(intent);
			done = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			done = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			done = false;
			break;
		case R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			done = true;
			break;

		default:
			done = false;
			break;
		}
		if (done) {
			return true;
		}
		else if(super.onOptionsItemSelected(item)){
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and player state current for the next
		// refreshList.
		savePlaybackState();
		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case IDD_TRACK_LOOKUP:
			final AudioItem trackItem = pendingTrackItem;
			if(trackItem != null) {
				// Live streams ask the stream server for listener statistics; everything else
				// reads metadata from the file.
				if(trackItem.type.isLiveStream()) {
					// A stream that matches lastBadHtml gets empty ListenerStats instead of another
					// network lookup.
					if(isDifferentFromLastBad(trackItem.uri)){
						pendingTrackItem = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(
								new StreamInfoTask.ResultListener() {
									@Override
									public void onResult(ListenerStats trackInfo) {
										showTrackInfo(trackItem, trackInfo);
									}

									@Override
									public void onError(String url, int code) {
										// A stream whose server gives no statistics is not asked
										// again; onResult follows with empty stats.
										if (code != StreamInfoTask.ERROR_IO)
											lastBadHtml = url;
									}
								});
						currentTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					}
					else{
						showTrackInfo(trackItem, ListenerStats.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					// Shared by the asset and remote metadata tasks. It clears the task state,
					// then posts to the handler to swap the lookup dialog for the info dialog.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Files carry no title tag here, so the item's title is shown.
							final String title = null;
							final String artist = trackInfo != null ? trackInfo.artist : null;
							final String album = trackInfo != null ? trackInfo.album : null;
							final String year = trackInfo != null ? trackInfo.year : null;
							currentTask = null;
							pendingTrackItem = null;
							if(handler != null) handler.post(new Runnable(){
								@Override
								public void run() {
									removeDialog(IDD_TRACK_LOOKUP);
									trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									// An empty stream section keeps that part of the info dialog
									// hidden for files.
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(IDD_TRACK_INFO);
								}
							});
						}
					};
					if(trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are folder-relative: folder "music" and uri "a.mp3" give
							// "music/a.mp3", while an empty folder leaves the uri alone.
							String path = folder != null && !"".equals(folder) ?
									folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e1) {
							e1.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if(handler != null) handler.post(new Runnable(){

								@Override
								public void run() {
									removeDialog(IDD_TRACK_LOOKUP);
								}
								
							});
						}
					}
					else{
						StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{trackItem.uri});
					}
				}
			}
			else {
				// Without a pending item, as after a restore that lost the lookup, the progress
				// dialog is removed.
				if(handler != null) handler.post(new Runnable(){
						@Override
						public void run() {
							removeDialog(IDD_TRACK_LOOKUP);
						}
					}
				);
			}
			break;
		case IDD_TRACK_INFO:
			// Each section's heading, divider and text are shown only when its value is non-empty;
			// the title falls back to the track_has_no_title string.
			if(showingTrackInfo && trackInfoView != null){
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null){
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null){
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null){
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null){
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null){
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null){
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null){
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(sv != null){
							// Posting delays the scroll until the text has been laid out, so the
							// restored offset has content to scroll over.
							sv.post(new Runnable(){
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null){
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	void showToast(String message){
		// Empty messages are ignored, which lets callers pass null to stay silent.
		if(message != null && message.length() > 0) {
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the menu group id; a grant sets that sound on the stored track
		// index. The pending values are cleared for every code, granted or not.
		switch(requestCode) {
		case IDM_TRACK_CONTEXT_MENU_SET_RINGTONE:
		    // If request is cancelled, the result arrays are empty.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtoneOrSound(pendingPermTarget, RingtoneManager.TYPE_RINGTONE);
		    }
			break;
		case IDM_TRACK_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtoneOrSound(pendingPermTarget, RingtoneManager.TYPE_NOTIFICATION);
		    }
			break;
		case IDM_TRACK_CONTEXT_MENU_SET_ALARM_SOUND:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtoneOrSound(pendingPermTarget, RingtoneManager.TYPE_ALARM);
		    }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermRequest = -1;
		pendingPermTarget = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status starts a full
		// re-expansion and SAVED loads the saved file within the age limit; other statuses do
		// nothing.
		if(playlistExpandable) {
			AdManager.reset();

			PlaylistStatus result = Radio168738_PlaylistManager.readStatus(this);
			if(result == PlaylistStatus.EXPANDED){
				expandPlaylist();
				return;
			}
			if(result == PlaylistStatus.SAVED){
				long maxAge = CACHE_REFRESH_THRESHOLD_MILLISECS; // 24 hours
				loadPlaylist(maxAge);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state){
		super.onRestoreInstanceState(state);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as paused when an instance is retained across a configuration change.
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);

		if(pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null){
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		// Until onServiceConnected fires, serviceBindRequested blocks a second bind from here or
		// from playTrack.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.renmelin.popularacudedicatii.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(broadcastReceiver == null){
			IntentFilter action0 = new IntentFilter("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED");
			action0.addAction("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			action0.addAction("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED");
			action0.addAction("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED");
			action0.addAction("com.renmelin.popularacudedicatii.broadcast.ERROR");
			action0.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastReceiver = new AudioServiceReceiver();
			if(broadcastReceiver != null){
				broadcastManager.registerReceiver(
						broadcastReceiver, action0);
			}
		}

		if(setRingtoneReceiver == null){
			IntentFilter action0 = new IntentFilter("com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET");
			action0.addAction("com.renmelin.popularacudedicatii.SetRingtoneService.ERROR");
			action0.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null){
				broadcastManager.registerReceiver(
						setRingtoneReceiver, action0);
			}
		}

		if(playlistManagerReceiver == null){
			IntentFilter action0 = new IntentFilter("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			action0.addAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			action0.addAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			action0.addAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			action0.addAction("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.ERROR");
			action0.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null){
				broadcastManager.registerReceiver(
						playlistManagerReceiver, action0);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Radio168738_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if(metadataTask != null){
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(broadcastReceiver != null) {
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		clearRefreshPending();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackColor, int swatchTextColor) {

		if(swatchBackColor != -1) {
			toolbarColor = swatchBackColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
		   
			action = intent.getAction();
		    if (!"com.renmelin.popularacudedicatii.SetRingtoneService.RINGTONE_SET".equals(action)) {
		        "com.renmelin.popularacudedicatii.SetRingtoneService.ERROR".equals(action);
		    }
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action, message;
			Playlist list;
			Playlist.RepeatMode repeat;
			Playlist.ShuffleMode shuffle;
			boolean playing;

			action = intent.getAction();
			if("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it compares the service's list
				// with the old one: true when the service has none or holds the same source.
				playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				repeat = Playlist.RepeatMode.OFF;
				shuffle = getPlaylistShuffleMode();
				list = Radio168738_PlaylistManager.getCurrentPlaylist();
				if(list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved again, while an expanded one is not, since the expand
					// request already asked the manager to save after expanding.
					savePlaylist();
					if(playing){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				expandPlaylist();
			}
			else if("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				repeat = Playlist.RepeatMode.OFF;
				shuffle = getPlaylistShuffleMode();
				list = Radio168738_PlaylistManager.getCurrentPlaylist();
				if(list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					if(playing){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Cleared even when no list arrived, so the refresh indicator never stays on after
				// an expansion ends.
				clearRefreshPending();

			}
			else if("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if("com.renmelin.popularacudedicatii.Radio168738.PlaylistManager.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra("com.renmelin.popularacudedicatii.PlaylistManager.extra.STATUS");
				if(message != null) {
					// A STATUS value that is not a PlaylistStatus constant makes valueOf throw;
					// only ERROR_EXPANDING changes the UI, by clearing the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						clearRefreshPending();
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action, stateString, text;
			int seekPosition;

			action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if("com.renmelin.popularacudedicatii.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.STATE");
				intent.getIntExtra("com.renmelin.popularacudedicatii.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw. After any known state the
				// list is redrawn so rows can show the new state.
				switch(AudioService.PlayerState.valueOf(stateString)){
				case Preparing:
					if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if(seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				// On stop the progress is zeroed and the title cleared, unless it already shows
				// the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if(statusText != null &&
							!statusText.equals(getString(R.string.no_track))){
						setTrackTitle("");
					}
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// A pause shows the play button and starts the blinking time; Playing and
				// Preparing stop the blink again.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.renmelin.popularacudedicatii.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null){
					seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
				else {
					seekPosition = intent.getIntExtra("com.renmelin.popularacudedicatii.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
			}
			else if ("com.renmelin.popularacudedicatii.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				text = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text received while the service is
				// stopped clears the title instead, unless it already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else{
					if(audioService != null){
						if(audioService.getState() == AudioService.PlayerState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))){
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} 
			else if ("com.renmelin.popularacudedicatii.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.renmelin.popularacudedicatii.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; a missing message leaves it unchanged.
				text = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
				if(text != null) setTrackTitle(text);
			}
		}
	}

	/**
	 * Called from the stream task's result callback; clears the lookup state at once and posts the
	 * dialog swap to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats trackInfo){
		currentTask = null;
		pendingTrackItem = null;
		if(handler != null) handler.post(new Runnable(){
			@Override
			public void run() {
				removeDialog(IDD_TRACK_LOOKUP);
				fillTrackInfo(item, trackInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(IDD_TRACK_INFO);
				isDifferentFromLastBad(item.uri);
			}
		});
	}

	/**
	 * For real stream stats the title becomes the item title, a blank line and the song title, and
	 * the stream section lists status, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Artist, album and year are set empty so their sections stay hidden. Without
	 * stats only the title and description are set.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats trackInfo) {
		String shoutcast, line;
		// ListenerStats.empty() is compared by identity, so only that exact object means no stream
		// data.
		if(trackInfo != null &&
				trackInfo != ListenerStats.empty()) {
			line = System.getProperty("line.separator");
			if(trackInfo.getSongTitle().length() > 0){
				trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
			}
			else{
				trackInfoTitle = item.title;
			}
			// Any non-zero status counts as online.
			shoutcast = getString(trackInfo.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			shoutcast += line +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
			shoutcast += line +
					getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners));
			shoutcast += line +
					getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners));
			shoutcast += line +
					getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate));
		}
		else{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * All playlist and service access in the task goes through this reference.
		 */
		Radio168738 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean synced = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if(list != null && activity.audioCacheService != null){
				boolean mediaAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null){
					boolean inSession = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside a session AudioItem.empty() stands in for the current item, so no
					// row counts as current.
					AudioItem trackItem = inSession ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					synced = false;
					for(int i = 0; i < length && !isCancelled(); i++){
						AudioItem item = activity.playlist.getItem(i);
						if(item != null){
							String path = item.uri;
							boolean current = item.isSameAs(trackItem);

							if(activity.audioCacheService.isAvailable(path)){
								CacheItem cache = activity.audioCacheService.getItem(path);
								// A cached flag whose file is gone, or with caching disabled, is
								// cleared. A DOWNLOADED entry without the flag gets the flag when
								// the file is present and is reset to NONE otherwise.
								if(cache.cached){
									if(!(mediaAvailable && activity.isCachedFilePresent(cache.fileName))) {
										// File is missing
										activity.audioCacheService.setItemFlag(path, false);
										synced = true;
									}
								}
								else if(cache.state == CacheItem.CacheState.DOWNLOADED){
									if(mediaAvailable && activity.isCachedFilePresent(cache.fileName)){
										activity.audioCacheService.setItemFlag(path, true);
									}
									else{
										activity.audioCacheService.setItemStatus(path,
											CacheItem.CacheState.NONE);
									}
									synced = true;
								}

								CacheItem.CacheState state = cache.state;
								// With auto-download on, queued items are queued again, but only
								// downloadable non-stream ones.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!inSession || !current)) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									synced = true;
								}
							}

							// Mark what is playing in the cache service
							if(inSession && current) {
								CacheItem.CacheState status;
								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; in any other service state it is left
								// as is.
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									}
									else status = CacheItem.CacheState.PLAYING;
								}
								else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(path, status);
								synced = true;
							}
						}
					}
				}
				else{
					// Without the player service only the cached flag and DOWNLOADED entries are
					// reconciled, and every available item not skipped counts as a change.
					int length = activity.playlist.size();
					synced = false;
					for(int i = 0; i < length && !isCancelled(); i++){
						AudioItem item = activity.playlist.getItem(i);
						if(item != null){
							String path = item.uri;
							if(activity.audioCacheService.isAvailable(path)){
								CacheItem cache = activity.audioCacheService.getItem(path);
								if(cache.cached){
									if(mediaAvailable && activity.isCachedFilePresent(cache.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(path, false);
								}
								else{
									if(cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(mediaAvailable && activity.isCachedFilePresent(cache.fileName)){
										activity.audioCacheService.setItemFlag(path, true);
									}
									else{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}
								synced = true;
							}
						}
					}
				}
			}
			return new Boolean(synced);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean synced = (Boolean) result;
			if(!isCancelled() && synced && activity.recyclerView != null){
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}

	}
}
