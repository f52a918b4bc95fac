package com.valvifen.head.sound;

import java.util.Locale;

/**
 * Formats a play time for the time labels, e.g. 75000 ms as "1:15".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Whole seconds only, truncated, so 75999 ms is still "1:15"; minutes do not roll into hours,
     * so 3725000 ms gives "62:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device's locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
