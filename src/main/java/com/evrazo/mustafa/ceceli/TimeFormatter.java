package com.evrazo.mustafa.ceceli;

import java.util.Locale;

/**
 * Formats play times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; for example 75000 gives "1:15". */
    static String format(final int milliseconds) {
        // Negative input gives "0:00", and leftover milliseconds are dropped, so 1999 gives
        // "0:01".
        final int seconds = Math.max(0, milliseconds) / 1000;
        if (seconds >= 3600) {
            // 3725000 gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
