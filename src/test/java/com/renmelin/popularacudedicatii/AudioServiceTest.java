/*
 * Tests AudioService through a fresh Host in each test. The Host binds the player and treats every
 * stream as lasting TRACK_MILLIS, one minute. Idling the main looper past that time therefore ends
 * the current track and lets the player pick what follows. twoTracks builds a playlist of two
 * radio168543 streams. play builds an explicit ACTION_PLAY intent with a track index.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The player's answers to requests it cannot follow, and its end of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander("id", "Radio").addTracks(
                new String[]{StreamServer.streamUrl("radio168543", 1), StreamServer.streamUrl("radio168543", 2)},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    @Test
    public void aTrackIndexOutOfRangePlaysNothingAndReportsAnError() throws Exception {
        Host host = new Host();
        final String[] error = new String[1];
        // The receiver is registered before the play, so the ERROR broadcast's message lands in
        // error[0].
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra("com.renmelin.popularacudedicatii.extra.ERROR_MESSAGE");
            }
        }, new IntentFilter(AudioService.BROADCAST_ERROR) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        host.audioService.setPlaylist(twoTracks());
        // Index 2 is one past the last track of the two (indices 0 and 1).
        host.run(play(2));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
        assertNull(host.audioService.getCurrentItem());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_could_not_get_selected_item), error[0]);
    }

    @Test
    public void aTrackIndexOutOfRangeStopsTheTrackThatPlays() throws Exception {
        Host host = new Host();
        host.audioService.setPlaylist(twoTracks());
        host.run(play(0));
        // Track 0 is already playing when the bad index arrives.
        host.run(play(2));
        host.settle();
        // A player left running would end its track and move on to the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1000));
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
    }

    @Test
    public void aPlayThatWaitsForItsPlaylistPlaysItOnceThereUnlessStoppedMeanwhile() throws Exception {
        Host host = new Host();
        // This play waits for playlist "id" with track index 1. The stop follows before
        // onPlaylistLoaded delivers the playlist, so the play must not start.
        host.run(waitingPlay("id").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        host.run(new Intent(AudioService.ACTION_STOP).setClass(RuntimeEnvironment.getApplication(), AudioService.class));
        AudioService.onPlaylistLoaded(twoTracks());
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());

        // Without a track index, the expanded playlist's current track plays.
        host.run(waitingPlay("other"));
        Playlist other = twoTracks();
        // The id is changed to "other" so that the expanded playlist matches the play that is
        // waiting for it.
        other.id = "other";
        AudioService.onPlaylistExpanded(other);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        // "One" is the title at index 0, the current track of a freshly built playlist.
        assertEquals("One", host.audioService.getCurrentItem().title);
    }

    private static Intent waitingPlay(String playlistId) {
        return new Intent(AudioService.ACTION_PLAY).setClass(RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(),
                        0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE));
    }

    private static Intent play(int index) {
        return new Intent(AudioService.ACTION_PLAY).setClass(RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Test
    public void theEndOfTheLastTrackStopsUnlessAllTracksRepeat() throws Exception {
        Host host = new Host();
        Playlist playlist = twoTracks();
        host.audioService.setPlaylist(playlist);
        // The same intent is reused, so the second run starts the last track (index 1) again.
        Intent play = play(1);
        host.run(play);
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1000));
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());

        host.audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.run(play);
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1000));
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
        // With ALL_TRACKS, the end of the last track wraps playback to index 0, and it keeps
        // playing.
        assertEquals(0, playlist.getCurrentIndex());
    }
}
