package dev.raltadex.util;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Hours, minutes and seconds left; a time that has passed shows "0h 0m 0s".
     */
    public static String remainingMillis(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        return (seconds / 3600L) + "h " + (seconds / 60L % 60L) + "m " + (seconds % 60L) + "s";
    }
}
