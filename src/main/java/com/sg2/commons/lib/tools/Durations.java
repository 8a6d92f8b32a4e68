package com.sg2.commons.lib.tools;

import java.time.Duration;

/**
 * Formats durations for people, e.g. "1h 02m 05s", "3m 07s" or "12s".
 */
public final class Durations {
    private Durations() {
    }

    public static String toStringForDisplay(Duration duration) {
        // Fractions of a second are dropped, so 59.9 s shows as 59s.
        long s = duration.getSeconds();
        if (s >= 3600) {
            // For example, 3725 s gives 1h 02m 05s.
            return String.format("%dh %02dm %02ds", s / 3600, s % 3600 / 60, s % 60);
        }
        return s >= 60 ? String.format("%dm %02ds", s / 60, s % 60) : s + "s";
    }
}
