// Stand-in for the grid platform's string helpers.
package com.mileren.internal.utils;

import java.util.concurrent.TimeUnit;

public class StringUtils {

    /** "250ms", "30s", "5m", "2h", "1d", or a plain number of milliseconds. */
    public static long parseDurationAsMillis(String duration) {
        String value = duration.trim().toLowerCase();
        if (value.endsWith("ms"))
            return Long.parseLong(value.substring(0, value.length() - 2).trim());
        long amount = value.matches("\\d+") ? Long.parseLong(value) : Long.parseLong(value.substring(0, value.length() - 1).trim());
        switch (value.charAt(value.length() - 1)) {
            case 's': return TimeUnit.SECONDS.toMillis(amount);
            case 'm': return TimeUnit.MINUTES.toMillis(amount);
            case 'h': return TimeUnit.HOURS.toMillis(amount);
            case 'd': return TimeUnit.DAYS.toMillis(amount);
            default: return amount;
        }
    }
}
