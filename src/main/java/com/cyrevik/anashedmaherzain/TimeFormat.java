package com.cyrevik.anashedmaherzain;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 83000 as "1:23".
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int milliseconds) {
        // Negative times show as 0:00, and minutes never wrap into hours: 3725000 gives "62:05".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
