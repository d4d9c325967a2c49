/*
 * Runs the same station tests once for each station activity listed in stations.xml, each time
 * launching that station through Host and checking what its screen and the shared AudioService do.
 * Tests drive the screen with view clicks, options-menu items and context-menu items, each
 * followed by host.settle(). They then read state from host.audioService, the activity's views,
 * and Robolectric's shadows of toasts, dialogs and started intents. Expected titles and URLs come
 * from StreamServer's helpers, matching the two streams each station's playlist file lists.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs every station does, run through each station the navigation lists, started as the launcher starts
 * it: its playlist is loaded (or expanded from its playlist file on the stand-in server) and auto-played.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern {0} labels each run with its station. Only items whose text is the package
     * name followed by Radio and six digits count; for
     * com.renmelin.popularacudedicatii.Radio168543 the captured group is Radio168543. The path is
     * relative to the working directory, and if nothing matches, no station test runs.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/stations.xml")), StandardCharsets.UTF_8);
        List<Object[]> stations = new ArrayList<>();
        Matcher m = Pattern.compile("<item>com\\.renmelin\\.popularacudedicatii\\.(Radio\\d{6})</item>").matcher(xml);
        while (m.find()) stations.add(new Object[]{m.group(1)});
        return stations;
    }

    /**
     * The station activity's simple class name, such as Radio168543; its class name, its playlist
     * file name and, lowercased, its StreamServer paths are all built from it.
     */
    private final String station;
    private Host host;
    /**
     * The station screen launched for the current test; tests that launch another screen still
     * check against this one.
     */
    private Activity activity;

    public StationJobsTest(String station) {
        this.station = station;
    }

    @Before
    public void open() throws Exception {
        host = new Host();
        // asSubclass throws ClassCastException if a listed name is not an Activity, so the run
        // fails in setup.
        Class<? extends Activity> type = Class.forName("com.renmelin.popularacudedicatii." + station).asSubclass(Activity.class);
        activity = host.launch(type, new Intent()).get();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Example: for Radio168543 and n = 1, StreamServer gets radio168543, strips the radio prefix
     * and returns Radio 168543 - stream 1.
     */
    private String streamTitle(int n) {
        return StreamServer.streamTitle(station.toLowerCase(), n);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so without measure and layout
        // getChildAt would find no rows; a measure spec of 0 is UNSPECIFIED with size 0, and
        // layout then gives the list a 1000 by 2000 area.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls host.settle() after the click, since every caller asserts on service or view state
     * right after it.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private boolean select(int id) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem carrying only the id, so no
        // menu is inflated; the result tells whether the activity handled that id.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        return handled;
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysIt() {
        RecyclerView list = list();
        // Two rows, because the server's .pls and .m3u files each list two streams; the saved JSON
        // file and a playlist id equal to the activity's class name tie the loaded playlist to
        // this station.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(streamTitle(1), ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(streamTitle(2), ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(activity.getFileStreamPath(station + "_playlist.json").exists());
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(activity.getClass().getName(), host.audioService.getPlaylist().id);
    }

    @Test
    public void opensFromTheLaunchersDrawer() {
        Activity launcher = host.launch(Radio168543.class, new Intent()).get();
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        // The drawer position is the station's index in the launcher's getParentClassNamesArray,
        // so the test relies on the drawer rows following that array's order.
        int position = Arrays.asList(((AndromoActivity) launcher).getParentClassNamesArray()).indexOf(activity.getClass().getName());
        assertEquals(activity.getTitle(), drawer.getItemAtPosition(position));
        // performItemClick goes through the ListView's item click listener, the same path a tap
        // takes.
        shadowOf(drawer).performItemClick(position);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launcher's own entry only closes the drawer.
        assertEquals(activity instanceof Radio168543 ? null : activity.getClass().getName(),
                opened == null ? null : opened.getComponent().getClassName());
    }

    @Test
    public void playsPausesAndStops() {
        assertEquals(streamTitle(1), text(R.id.track_title));
        // Because the station auto-plays on launch, the pause button shows first; after a pause,
        // the play button replaces it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        // Stopping, unlike pausing, also resets the shown position to 0:00.
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void movesBetweenTracksAndSwitchesShuffleAndRepeat() {
        click(R.id.next);
        assertEquals(streamTitle(2), host.audioService.getCurrentItem().title);
        assertEquals(streamTitle(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(streamTitle(1), host.audioService.getCurrentItem().title);

        // The shuffle indicator switches SEQUENTIAL to SHUFFLE and shows the audio_shuffle_is_on
        // toast; the menu items below set modes directly instead of cycling.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void theIndicatorsCycleThroughTheModes() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        // From the launched state, repeat clicks give ONE_TRACK, then ALL_TRACKS, then OFF;
        // shuffle has two states, so two clicks bring it back to SEQUENTIAL.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void openingTheStationAgainDoesNotInterruptWhatPlays() throws Exception {
        // Moving to stream 2 first makes a restart visible, because a reopened screen that started
        // its playlist over would play stream 1.
        click(R.id.next);
        // The service connects only after the new screen has shown its playlist.
        ComponentName audio = new ComponentName(activity, AudioService.class);
        // With the service declared unbindable, the new screen's bindService does not connect by
        // itself, so the loop below delivers the connection at the chosen moment.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(audio);
        Activity again = host.launch(activity.getClass(), new Intent()).get();
        // getDeclaredFields sees only fields declared on the station class itself; each
        // ServiceConnection field there whose name lacks cache receives the live service's binder
        // from onBind.
        for (Field field : again.getClass().getDeclaredFields()) {
            if (ServiceConnection.class.isAssignableFrom(field.getType()) && !field.getName().toLowerCase().contains("cache")) {
                field.setAccessible(true);
                ((ServiceConnection) field.get(again)).onServiceConnected(audio, host.audioService.onBind(new Intent()));
            }
        }
        host.settle();
        // Stream 2 must still be playing, so connecting the new screen neither stopped playback
        // nor restarted the playlist.
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(streamTitle(2), host.audioService.getCurrentItem().title);
    }

    /** Opens "Track info" from a row's context menu, as a long press does. */
    private void requestTrackInfo(int position) {
        // Builds a real context menu and has the activity fill it for the given row; the last item
        // with group id 6 is selected, and the test fails if none exists.
        ContextMenu menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ContextMenuListener) activity).onCreateContextMenu(menu, position);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) info = menu.getItem(i);
        }
        assertNotNull(info);
        activity.onContextItemSelected(info);
        host.settle();
    }

    private Dialog waitForTrackInfo() throws InterruptedException {
        // Waits until the latest dialog is showing and has a title_text view, which separates the
        // track info dialog from other dialogs.
        host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheStreamServersStatistics() throws Exception {
        // Row 0 holds stream 1 on StreamServer, which reports bitrate 128 and capacity 100; the
        // checks look for those numbers formatted with the app's own strings.
        requestTrackInfo(0);
        Dialog dialog = waitForTrackInfo();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // startsWith allows extra text after the stream title.
        assertTrue(title, title.startsWith(streamTitle(1)));
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, StreamServer.BITRATE)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, StreamServer.CAPACITY)));
    }

    @Test
    public void showsNoStatisticsWhenTheServerDoesNotAnswer() throws Exception {
        // Port 1 on localhost is where the test expects no server, so the statistics view must be
        // hidden while the title still shows.
        host.audioService.getPlaylist().getItem(1).uri = "http://localhost:1/stream";
        requestTrackInfo(1);
        Dialog dialog = waitForTrackInfo();
        assertEquals(streamTitle(2), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheTagsOfAFile() throws Exception {
        AudioItem file = host.audioService.getPlaylist().getItem(1);
        // Making row 1 a remote file under /audio/ takes it off the stream path; the artist is
        // registered for that exact URI in ShadowMediaMetadataRetriever.
        file.uri = StreamServer.BASE_URL + "/audio/song.mp3";
        file.type = AudioItem.TrackType.REMOTE_FILE;
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        requestTrackInfo(1);
        Dialog dialog = waitForTrackInfo();
        assertEquals(streamTitle(2), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Stations that show a file's tags show the artist; the others show the track's own title and description.
        TextView artist = dialog.findViewById(R.id.artist_text);
        assertTrue(artist.getVisibility() == View.GONE || "The Artist".contentEquals(artist.getText()));
    }

    @Test
    public void sharesWhatIsPlaying() {
        assertTrue(select(R.id.share));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, streamTitle(1)) + " " + StreamServer.streamUrl(station.toLowerCase(), 1),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesItsPlaylist() {
        // Deleting the saved playlist file first shows that refresh writes it again.
        activity.getFileStreamPath(station + "_playlist.json").delete();
        assertTrue(select(R.id.refresh));
        assertTrue(activity.getFileStreamPath(station + "_playlist.json").exists());
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysItOnceRefreshed() {
        click(R.id.stop);
        // An empty playlist plus a play request naming this station and a load PendingIntent
        // leaves a play the service cannot start yet; after refresh it must be playing the
        // reloaded playlist's first stream.
        host.audioService.setPlaylist(new Playlist());
        host.run(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, activity.getClass().getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getBroadcast(activity, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(select(R.id.refresh));
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        assertEquals(streamTitle(1), host.audioService.getCurrentItem().title);
    }

    @Test
    public void notificationLeadsBackToTheStation() {
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
        // The content intent must reopen this station's class and carry fromNotification=true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(activity.isFinishing());
    }
}
