/*
 * Parses a json3 caption document into millisecond ranges around segments whose text holds a
 * censorship marker. Each marked segment spans from its offset to the next segment's offset, or to
 * the event's end. That span is capped, padded before and after, and then merged with the others
 * into a sorted, disjoint list that can be checked with Range.contains.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CensoredWords {
    public static final String CAPTION_FORMAT = "json3";

    /**
     * Approximate audio span covered by one censorship marker.
     */
    static final long MAX_WORD_MS = 1_000L;
    /**
     * The audio for a flagged word begins before its marker.
     */
    static final long LEAD_MS = 150L;
    /**
     * The audio for a flagged word persists after its marker.
     */
    static final long TRAIL_MS = 100L;

    /**
     * Matches two underscores in brackets with optional whitespace or non-breaking spaces, such as
     * "[ __ ]"; find() lets it sit anywhere in the text.
     */
    private static final Pattern MARKER = Pattern.compile("\\[[\\s\\u00A0]*__[\\s\\u00A0]*]");

    private CensoredWords() {
    }

    /**
     * Only a caption that isn't a JSON object throws; missing events, segs or numbers are skipped
     * or read as 0.
     */
    public static List<Range> findRanges(String caption) throws JSONException {
        List<Range> out = new ArrayList<>();
        JSONArray events = new JSONObject(caption).optJSONArray("events");
        if (events == null) {
            return out;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            JSONArray segments = event != null ? event.optJSONArray("segs") : null;
            if (segments == null) {
                continue;
            }
            long eventStart = event.optLong("tStartMs");
            long eventEnd = eventStart + event.optLong("dDurationMs");
            for (int s = 0; s < segments.length(); s++) {
                JSONObject seg = segments.optJSONObject(s);
                if (seg == null || !MARKER.matcher(seg.optString("utf8")).find()) {
                    continue;
                }
                long start = eventStart + seg.optLong("tOffsetMs");
                JSONObject next = segments.optJSONObject(s + 1);
                long end = next != null ? eventStart + next.optLong("tOffsetMs") : eventEnd;
                // Keeps the span non-negative if the next offset precedes this one.
                end = Math.max(end, start);
                // Example: event 10000, offset 200, next offset 2500 gives start 10200, end capped
                // to 11200 plus 100 = 11300, range 10050-11300.
                end = Math.min(end, start + MAX_WORD_MS) + TRAIL_MS;
                out.add(new Range(Math.max(0, start - LEAD_MS), end));
            }
        }
        return merge(out);
    }

    private static List<Range> merge(List<Range> ranges) {
        // Sorting by start lets one pass merge by comparing each range only with the last merged
        // one.
        Collections.sort(ranges, (a, b) -> Long.compare(a.startMs, b.startMs));
        List<Range> merged = new ArrayList<>();
        for (Range range : ranges) {
            Range last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Touching ranges also merge, since contains treats endMs as exclusive: 100-300 and
            // 300-500 become 100-500.
            if (last != null && range.startMs <= last.endMs) {
                merged.set(merged.size() - 1, new Range(last.startMs, Math.max(last.endMs, range.endMs)));
            } else {
                merged.add(range);
            }
        }
        return merged;
    }

    public static class Range {
        public final long startMs;
        public final long endMs;

        public Range(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public boolean contains(long positionMs) {
            return positionMs >= startMs && positionMs < endMs;
        }

        @Override
        public String toString() {
            return startMs + "-" + endMs;
        }
    }
}
