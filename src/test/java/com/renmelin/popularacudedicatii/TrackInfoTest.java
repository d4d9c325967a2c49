/*
 * Parses sample /7.html bodies with StreamInfoTask.parse and checks the ListenerStats fields, or a
 * null result for pages that are not statistics.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The seven fields of a stream server's /7.html page. */
public class TrackInfoTest {
    @Test
    public void readsTheSevenFieldsAndASongTitleWithCommas() {
        // The first six comma-separated values fill the numeric fields in order; everything after
        // the sixth comma, commas included, is the song title.
        ListenerStats stats = StreamInfoTask.parse("<html><body>3,1,7,100,5,128,Artist, Song, Live</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(7, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(5, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist, Song, Live", stats.getSongTitle());
    }

    @Test
    public void aPageWithoutTheFieldsGivesNoStatistics() {
        assertNull(StreamInfoTask.parse("<html><body>Not a stream server</body></html>"));
        // Seven fields that are not numbers also give null.
        assertNull(StreamInfoTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
