/*
 * Splits a description into lines, finds the video links on each one and returns them in order of
 * appearance, each with its id, its start time and some context text. Line state is carried
 * between iterations: a plain line with no url becomes the lead for the links below it, and a
 * blank line or a line with another url clears it. A video with the same id and time is kept only
 * once, and every link to the current video is left out.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The videos linked in a video's description, each with the text of the line it appears in. Repeats are collapsed
 * and the currently playing video is dropped.
 */
public final class DescriptionVideoLinks {
    /**
     * Group 1 captures the 11-character id. The lookbehind stops a match that starts inside a
     * longer word or path. The trailing \S* takes the rest of the url, so the time parameter
     * reaches positionMs and the whole link drops out of the remainder, as in
     * youtu.be/abcdefghijk?t=90.
     */
    private static final Pattern LINK = Pattern.compile("(?<![\\w.@/-])(?:https?://)?(?:(?:www|m|music)\\.)?" +
            "(?:youtube\\.com/(?:watch/?\\?(?:[^\\s#]*?&)?v=|(?:shorts|live|embed|v)/)|youtu\\.be/)([\\w-]{11})" +
            "(?![\\w-])\\S*", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts forms such as t=90, start=90 or t=1h2m3s. Every group is optional, so a bare "t="
     * also matches with all groups null. The trailing lookahead rejects a value that runs into a
     * letter, such as t=90x.
     */
    private static final Pattern TIME = Pattern.compile("[?&#](?:t|start)=(?:(\\d{1,9})h)?(?:(\\d{1,9})m)?" +
            "(?:(\\d{1,9})s?)?(?!\\w)");
    private static final Pattern LINE_BREAK = Pattern.compile("\\r?\\n");

    private DescriptionVideoLinks() {
    }

    /**
     * A null currentVideoId drops nothing. A null or empty description returns an immutable empty
     * list.
     */
    public static List<VideoLink> parse(String description, String currentVideoId) {
        if (description == null || description.isEmpty()) {
            return Collections.emptyList();
        }


        List<VideoLink> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Text that introduces the video a run of links follows.
        String lead = null;

        // Splits on both LF and CRLF, so a stray carriage return never stays at the end of a line.
        for (String line : LINE_BREAK.split(description)) {
            line = line.trim();

            if (line.isEmpty()) {
                lead = null;
                continue;
            }

            Matcher matcher = LINK.matcher(line);
            List<String> videoIds = new ArrayList<>();
            List<Long> timePositions = new ArrayList<>();
            StringBuilder remainder = new StringBuilder();
            // End of the last match, so the remainder collects only the text between and around
            // the links.
            int copied = 0;

            while (matcher.find()) {
                videoIds.add(matcher.group(1));
                timePositions.add(positionMs(matcher.group()));
                remainder.append(line, copied, matcher.start());
                copied = matcher.end();
            }

            if (videoIds.isEmpty()) {
                // no video on this line: a plain line introduces the links that follow, one with some other url doesn't
                lead = line.contains("://") ? null : line;
                continue;
            }

            remainder.append(line, copied, line.length());
            String context = line;

            // a line of bare links takes its context from the line above
            if (lead != null && !hasWords(remainder)) {
                context = lead + " " + line;
            }

            for (int i = 0; i < videoIds.size(); i++) {
                String videoId = videoIds.get(i);
                long timePos = timePositions.get(i);

                // The key joins the id and the position, so one video linked at two times gives
                // two entries; a repeat keeps the context of its first line.
                if (!videoId.equals(currentVideoId) && seen.add(videoId + "@" + timePos)) {
                    result.add(new VideoLink(videoId, timePos, context));
                }
            }
        }

        return result;
    }

    private static long positionMs(String url) {
        Matcher time = TIME.matcher(url);

        while (time.find()) {
            // A parameter with no digits, such as "&t=&start=30", is skipped, and the next match
            // gives 30000.
            if (time.group(1) == null && time.group(2) == null && time.group(3) == null) {
                continue;
            }

            // For t=1h2m3s this adds 3600000 + 120000 + 3000 = 3723000.
            return TimeUnit.HOURS.toMillis(toLong(time.group(1))) +
                    TimeUnit.MINUTES.toMillis(toLong(time.group(2))) +
                    TimeUnit.SECONDS.toMillis(toLong(time.group(3)));
        }

        return -1;
    }

    private static long toLong(String value) {
        return value != null ? Long.parseLong(value) : 0;
    }

    /** Whether the text has any letter or digit. */
    private static boolean hasWords(CharSequence line) {
        // Steps by code point, so a surrogate pair is tested as one character.
        for (int i = 0; i < line.length(); i += Character.charCount(Character.codePointAt(line, i))) {
            if (Character.isLetterOrDigit(Character.codePointAt(line, i))) {
                return true;
            }
        }

        return false;
    }

    public static final class VideoLink {
        public final String videoId;
        /** Where the url points, in milliseconds; -1 when it gives no time. */
        public final long positionMs;
        /** The line the link appeared in, prefixed by the lead line when it has no words of its own. */
        public final String text;

        VideoLink(String videoId, long positionMs, String text) {
            this.videoId = videoId;
            this.positionMs = positionMs;
            this.text = text;
        }
    }
}
