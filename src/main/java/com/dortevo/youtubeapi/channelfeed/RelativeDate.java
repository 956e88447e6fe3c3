package com.dortevo.youtubeapi.channelfeed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the relative date of a card's second title ("Streamed 3 days ago") as a time.
 */
public final class RelativeDate {
    private static final Pattern AGO = Pattern.compile("(\\d+)\\s+(second|minute|hour|day|week|month|year)s?\\s+ago");
    private static final long[] UNIT_MS = {1000L, 60_000L, 3_600_000L, 86_400_000L, 7 * 86_400_000L, 30 * 86_400_000L, 365 * 86_400_000L};
    private static final String[] UNITS = {"second", "minute", "hour", "day", "week", "month", "year"};

    private RelativeDate() {
    }

    /** nowMs less the age the text tells, or null when it tells none. */
    public static Long getTimeMs(CharSequence text, long nowMs) {
        if (text == null) {
            return null;
        }
        Matcher matcher = AGO.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        long count = Long.parseLong(matcher.group(1));
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(matcher.group(2))) {
                return nowMs - count * UNIT_MS[i];
            }
        }
        return null;
    }
}
