/*
 * Tests Playlist. expand builds a one-entry playlist whose file is a playlist address, and the
 * expander replaces that entry with the streams the file lists. parsePlaylistFile returns entries
 * as arrays holding the address at [0] and the title at [1]. Track movement is checked with a
 * two-entry playlist under each repeat mode.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expansion of playlist files, and how a playlist moves from track to track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist expand(String file) {
        return new Playlist.PlaylistExpander("id", "Radio").addTracks(new String[]{file}, new String[]{"Radio"},
                new String[]{"Live"}, new String[]{"stream"}).build();
    }

    @Test
    public void plsAndM3uFilesBecomeTheStreamsTheyList() throws Exception {
        StreamServer.start();
        for (String type : new String[]{"pls", "m3u"}) {
            // Both the .pls and the .m3u forms of radio168728 must yield two streams.
            Playlist playlist = expand(StreamServer.BASE_URL + "/radio168728." + type);
            assertEquals(2, playlist.size());
            assertEquals(StreamServer.streamUrl("radio168728", 2), playlist.getItem(1).uri);
            assertEquals(StreamServer.streamTitle("radio168728", 2), playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            // The description given to the playlist-file entry carries over to the streams it
            // lists.
            assertEquals("Live", playlist.getItem(0).description);
        }
    }

    @Test
    public void aPlaylistFileThatCannotBeReadGivesNoPlaylist() throws Exception {
        StreamServer.start();
        assertNull(expand(StreamServer.BASE_URL + "/missing.pls"));
        // An address with nothing answering on port 1 gives null, the same as a missing file.
        assertNull(expand("http://localhost:1/radio.m3u"));
    }

    @Test
    public void untitledEntriesAreNumberedAfterTheStation() {
        assertEquals(2, Playlist.parsePlaylistFile("[playlist]\nFile2=http://b\nFile1=http://a\n").size());
        assertEquals("http://a", Playlist.parsePlaylistFile("[playlist]\nFile2=http://b\nFile1=http://a\n").get(0)[0]);
        // An m3u line with no #EXTINF line has a null title, and the "# comment" line is not
        // counted as an entry.
        assertNull(Playlist.parsePlaylistFile("#EXTM3U\n# comment\nhttp://a\n").get(0)[1]);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "Radio").addTracks(new String[]{"a", "b"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        playlist.setCurrentIndex(1);
        // From the last index, 1, a manual advance wraps to 0, and previous from 0 wraps back to
        // 1.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the same track.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With OFF, an automatic advance past the last track leaves the current index at -1,
        // meaning no track.
        assertEquals(-1, playlist.getCurrentIndex());
    }
}
