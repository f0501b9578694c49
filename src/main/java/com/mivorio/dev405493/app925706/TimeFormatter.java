/*
 * Turns a millisecond position into clock text.
 */
package com.mivorio.dev405493.app925706;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        // Milliseconds are truncated to whole seconds: 3,725,000 gives 3725 s, shown as "1:02:05";
        // 65,000 gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
