package com.mivorio.dev403604.app370661;

import java.util.Locale;

final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * A play time in ms as "m:ss", or "h:mm:ss" from one hour: 65000 gives "1:05", 3723000
     * gives "1:02:03". Negative times count as 0.
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
