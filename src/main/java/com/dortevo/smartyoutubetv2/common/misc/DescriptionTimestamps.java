/*
 * Splits a description into lines and turns the first valid time code on each line into a
 * timestamp, dropping any beyond a known duration. current then picks the latest timestamp at or
 * before a playback position. Results keep line order, so offsets may be unsorted or repeated.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses time codes in video descriptions into timestamps. Every line that contains a valid
 * time code becomes its own timestamp, even when several lines share the same offset.
 */
public final class DescriptionTimestamps {
    /**
     * The lookarounds skip codes touching letters, digits, colons or a leading dot, so a code
     * inside a longer colon chain or word is ignored.
     */
    private static final Pattern TIME_CODE = Pattern.compile(
            "(?<![\\w:.])(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})(?![\\w:])");
    private static final Pattern LINE_BREAK = Pattern.compile("\\r?\\n");

    private DescriptionTimestamps() { }

    public static List<Timestamp> parse(String description, long durationMs) {
        if (description == null || description.isEmpty()) {
            return Collections.emptyList();
        }

        List<Timestamp> result = new ArrayList<>();
        for (String line : LINE_BREAK.split(description)) {
            long positionMs = firstPositionMs(line);

            if (positionMs == -1) {
                continue;
            }

            // A non-positive duration means unknown, so no upper bound is applied
            if (durationMs <= 0 || positionMs <= durationMs) {
                result.add(new Timestamp(positionMs, line.trim()));
            }
        }

        return result;
    }

    /**
     * Find the most recent timestamp before or at the given position
     */
    public static Timestamp current(List<Timestamp> timestamps, long positionMs) {
        Timestamp result = null;

        for (Timestamp ts : timestamps) {
            // The whole list is scanned because it may be unsorted. Only a strictly greater offset
            // replaces result, so among equal offsets the earliest in the list wins.
            if (ts.positionMs <= positionMs && (result == null || ts.positionMs > result.positionMs)) {
                result = ts;
            }
        }

        // Null when the list is empty or every timestamp lies after positionMs.
        return result;
    }

    private static long firstPositionMs(String line) {
        Matcher matcher = TIME_CODE.matcher(line);

        while (matcher.find()) {
            boolean hasHours = matcher.group(1) != null;
            int hours = hasHours ? Integer.parseInt(matcher.group(1)) : 0;
            int minutes = Integer.parseInt(matcher.group(2));
            int seconds = Integer.parseInt(matcher.group(3));

            // Minutes are capped only when hours are present, so 75:30 gives 4,530,000 ms while
            // 1:75:00 is skipped and the next match is tried.
            if (seconds <= 59 && (!hasHours || minutes <= 59)) {
                return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
            }
        }

        return -1;
    }

    public static final class Timestamp {
        public final long positionMs;
        public final String text;

        Timestamp(long positionMs, String text) {
            this.positionMs = positionMs;
            this.text = text;
        }
    }
}
