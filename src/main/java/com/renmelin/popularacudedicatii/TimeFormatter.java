package com.renmelin.popularacudedicatii;

import java.util.Locale;

/** Formats a playing position. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; a negative position shows as 0:00. */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds: 3,723,999 ms is 3723 s, shown as
        // 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
