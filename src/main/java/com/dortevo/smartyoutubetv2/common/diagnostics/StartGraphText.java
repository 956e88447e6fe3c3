/*
 * Draws a video start as monospace text: a header, a time axis, and one row per stage with an
 * indented label, a 50-column bar and a duration. render sizes the output from getSpanMs and
 * getLabelWidth. axis places tick labels at steps chosen by getTickStepMs, and row fills each bar.
 * Both map times to columns through toColumn over the same span, so ticks and bars line up.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import java.util.Arrays;
import java.util.Locale;

/**
 * Renders a video start timeline as plain monospace text.
 */
public final class StartGraphText {
    private StartGraphText() { }

    static final int BAR_WIDTH = 50; // width of the bar grid in characters

    private static final int MAX_LABEL = 24; // safety cap for very deep trees

    // candidate tick steps, at least MIN_TICK_COLUMNS columns between ticks
    private static final long[] TICK_STEPS_MS = {500, 1000, 2000, 5000, 10000, 20000, 30000, 60000};
    private static final int MIN_TICK_COLUMNS = 8;

    public static String render(VideoStart videoStart) {
        long graphDurationMs = getSpanMs(videoStart);
        int labelWidth = getLabelWidth(videoStart);

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US, videoStart.isPlayed() ? "Video start %d ms %s: %s" :
                "Video start not playing after %d ms %s: %s", videoStart.totalMs, videoStart.videoId, videoStart.describe()));
        builder.append('\n').append(axis(labelWidth, graphDurationMs));
        for (VideoStart.Stage stage : videoStart.stages) {
            builder.append('\n').append(row(stage, labelWidth, graphDurationMs));
        }
        return builder.toString();
    }

    // Graph scale: at least the total startup time, further if a stage ended later.
    static long getSpanMs(VideoStart videoStart) {
        // The span is at least 1, so the later divisions never divide by zero, even with a zero
        // total and no stages.
        long spanMs = Math.max(1, videoStart.totalMs);
        for (VideoStart.Stage stage : videoStart.stages) {
            spanMs = Math.max(spanMs, stage.endMs);
        }
        return spanMs;
    }

    // Smallest step from TICK_STEPS_MS with at least minColumns columns between ticks.
    public static long getTickStepMs(long spanMs, int columns, int minColumns) {
        for (long stepMs : TICK_STEPS_MS) {
            // For a span of 3000 ms, the 500 ms step gives 50*500/3000 = 8 columns and is picked.
            // For 10000 ms, 500 gives 2 and 1000 gives 5, so 2000 is picked with 10 columns.
            if (columns * stepMs / Math.max(1, spanMs) >= minColumns) {
                return stepMs;
            }
        }
        // Very long spans fall back to the largest step, even if ticks then sit closer than
        // minColumns.
        return TICK_STEPS_MS[TICK_STEPS_MS.length - 1];
    }

    // whole seconds without a fraction, tenths of a second otherwise
    public static String formatTick(long tickMs) {
        if (tickMs % 1000 == 0) {
            return (tickMs / 1000) + "s";
        }
        // For example, 1500 becomes "1.5s".
        return String.format(Locale.US, "%.1fs", tickMs / 1000f);
    }

    private static String axis(int labelWidth, long graphDurationMs) {
        char[] chars = new char[labelWidth + 1 + BAR_WIDTH + 1]; // label | ruler |
        Arrays.fill(chars, ' ');
        int barFrom = labelWidth + 1; // position of time 0 in the chars

        long tickStepMs = getTickStepMs(graphDurationMs, BAR_WIDTH, MIN_TICK_COLUMNS);
        for (long tickMs = 0; tickMs <= graphDurationMs; tickMs += tickStepMs) {
            String tick = formatTick(tickMs);
            int tickFrom = barFrom + toColumn(tickMs, graphDurationMs);
            // With label width 10 and a 3000 ms span, the "3s" tick lands at column 50, index 61
            // of a 62-char line, and needs two chars, so it is left out and the loop stops.
            if (tickFrom + tick.length() > chars.length) {
                break; // no room for this tick
            }
            tick.getChars(0, tick.length(), chars, tickFrom);
        }
        // Trailing spaces are trimmed so the axis line doesn't carry padding.
        return new String(chars).replaceAll("\\s+$", "");
    }

    private static String row(VideoStart.Stage stage, int labelWidth, long graphDurationMs) {
        StringBuilder labelBuilder = new StringBuilder();
        for (int depth = 0; depth < stage.depth; depth++) {
            labelBuilder.append("  ");
        }
        labelBuilder.append(stage.name);
        // Labels are cut only when MAX_LABEL has capped the width below the longest indented name.
        String label = labelBuilder.length() > labelWidth ? labelBuilder.substring(0, labelWidth) : labelBuilder.toString();

        char[] bar = new char[BAR_WIDTH];
        Arrays.fill(bar, ' ');
        // Clamped to 49, so a stage starting at or after the span end still gets a visible cell.
        int startColumn = Math.min(BAR_WIDTH - 1, toColumn(stage.startMs, graphDurationMs));
        boolean isMark = stage.getCategory() == VideoStart.Category.MARK;
        if (isMark) {
            bar[startColumn] = '^'; // a mark is a point in time
        } else {
            // smallest bar to render is one character, even if it's shorter than that
            int endColumn = Math.max(startColumn + 1, (int) Math.min(BAR_WIDTH, (stage.endMs * BAR_WIDTH + graphDurationMs - 1) / graphDurationMs));
            for (int column = startColumn; column < endColumn; column++) {
                bar[column] = '#';
            }
        }

        long durationMs = isMark ? stage.startMs : stage.getDurationMs(); // marks show their time
        // The duration is right-aligned in five characters; larger values just widen the line.
        String row = String.format(Locale.US, "%-" + labelWidth + "s|%s|%5d", label, new String(bar), durationMs);
        return stage.detail != null ? row + " " + stage.detail : row;
    }

    private static int toColumn(long timeMs, long graphDurationMs) {
        // Floor division, clamped to the range 0 to BAR_WIDTH; a time past the span maps to 50.
        return (int) Math.max(0, Math.min(BAR_WIDTH, timeMs * BAR_WIDTH / graphDurationMs));
    }

    private static int getLabelWidth(VideoStart videoStart) {
        int width = 0;
        for (VideoStart.Stage stage : videoStart.stages) {
            width = Math.max(width, stage.depth * 2 + stage.name.length());
        }
        // For example, a depth-2 stage named "protection" needs 2*2 + 10 + 1 = 15 characters.
        return Math.min(MAX_LABEL, width + 1); // +1 for spacing next to the bar
    }
}
