/*
 * Keeps a short, timestamped history of attestation token statuses for each video, in a static map
 * bounded both per video and in the number of videos. onStatus appends entries stamped by sClock.
 * isAttestationPending looks only at the newest entry. take turns the entries inside a time window
 * into "protection" stages, and snapshot emits the last few statuses as JSON with their age. Every
 * method shares the map under the class lock, and window bounds are compared with sClock times, so
 * callers must pass times from the same clock.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.sabr.parser.parts.PoTokenStatusSabrPart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers attestation statuses keyed by videoId.
 */
public final class ProtectionStatuses {
    /**
     * Limits snapshot to the newest coalesced statuses; with six coalesced statuses it emits
     * entries 2 to 5.
     */
    static final int MAX_FAILURE_STATUSES = 4;
    /**
     * Bound of each video's deque; when the seventeenth status arrives, the oldest is dropped.
     */
    static final int MAX_STATUSES = 16;
    static final int MAX_VIDEOS = 20;

    private ProtectionStatuses() {}

    private static final class TimedStatus {
        final long ms;
        final String status;

        TimedStatus(long ms, String status) {
            this.ms = ms;
            this.status = status;
        }
    }

    /**
     * The third constructor argument makes this an access-ordered map, so get and put both mark a
     * video as recently used. removeEldestEntry then evicts the least recently used video once a
     * twenty-first is added. Reads in isAttestationPending, take and snapshot also count as use.
     */
    private static final Map<String, ArrayDeque<TimedStatus>> sStatuses =
            new LinkedHashMap<String, ArrayDeque<TimedStatus>>(
                    16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, ArrayDeque<TimedStatus>> eldest) {
                    return size() > MAX_VIDEOS;
                }
            };

    // Injectable so tests can use a fake clock.
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    /**
     * Remembers the status for a videoId, keeping the latest MAX_STATUSES per video.
     */
    public static synchronized void onStatus(String videoId,
            PoTokenStatusSabrPart.PoTokenStatus status) {
        if (videoId == null || status == null) {
            return;
        }
        // An unseen video id gets an empty deque, and putting it may evict the least recently
        // touched video.
        ArrayDeque<TimedStatus> timeline = sStatuses.get(videoId);
        if (timeline == null) {
            timeline = new ArrayDeque<>();
            sStatuses.put(videoId, timeline);
        }
        // Stored as the enum name, so later checks are plain string comparisons.
        timeline.addLast(new TimedStatus(sClock.now(), status.name()));
        if (timeline.size() > MAX_STATUSES) {
            timeline.removeFirst();
        }
    }

    /**
     * True only when the newest status for the video is PENDING or PENDING_MISSING and was
     * recorded at or after fromMs. An older pending status, an unknown video or a null id gives
     * false, and earlier statuses are never consulted.
     */
    public static synchronized boolean isAttestationPending(String videoId, long fromMs) {
        ArrayDeque<TimedStatus> timeline = videoId != null ? sStatuses.get(videoId) : null;
        TimedStatus latest = timeline != null ? timeline.peekLast() : null;
        return latest != null && latest.ms >= fromMs &&
                (PoTokenStatusSabrPart.PoTokenStatus.PENDING.name().equals(latest.status) ||
                        PoTokenStatusSabrPart.PoTokenStatus.PENDING_MISSING.name()
                                .equals(latest.status));
    }

    // Returns timeline stages for statuses within [fromMs, toMs].
    // Consecutive identical statuses are coalesced into a single stage.
    static synchronized List<VideoStart.Stage> take(String videoId, long fromMs, long toMs) {
        List<VideoStart.Stage> stages = new ArrayList<>();
        ArrayDeque<TimedStatus> timeline = videoId != null ? sStatuses.get(videoId) : null;
        if (timeline == null) {
            return stages;
        }
        // Updated only for statuses inside the window, so repeats separated by an out-of-window
        // status still coalesce. For example, A@10, A@20, B@30, A@40 with window [0, 50] yields
        // stages A@10, B@30 and A@40, each starting and ending at its own time.
        String previousStatus = null;
        for (TimedStatus status : timeline) {
            if (status.ms >= fromMs && status.ms <= toMs) {
                if (!status.status.equals(previousStatus)) { // coalesce consecutive duplicates
                    previousStatus = status.status;
                    stages.add(new VideoStart.Stage(
                            "protection", status.status, 1, status.ms, status.ms));
                }
            }
        }
        return stages;
    }

    // Snapshot of the latest statuses (coalesced, with msAgo) for json output.
    static synchronized JSONArray snapshot(String videoId) {
        ArrayDeque<TimedStatus> timeline = videoId != null ? sStatuses.get(videoId) : null;
        // Returns null rather than an empty array when nothing is recorded for the video.
        if (timeline == null || timeline.isEmpty()) {
            return null;
        }

        // Coalesce consecutive duplicates so a stable status doesn't repeat in the output.
        List<TimedStatus> coalesced = new ArrayList<>();
        for (TimedStatus status : timeline) {
            // Keeps the first entry of each run, so the reported age is from when that status was
            // first seen.
            if (coalesced.isEmpty() || !coalesced.get(coalesced.size() - 1).status.equals(status.status)) {
                coalesced.add(status);
            }
        }

        long now = sClock.now();
        JSONArray array = new JSONArray();
        try {
            // For example, six coalesced statuses give fromIndex 2, so only the last four are
            // written.
            int fromIndex = Math.max(0, coalesced.size() - MAX_FAILURE_STATUSES);
            for (TimedStatus status : coalesced.subList(fromIndex, coalesced.size())) {
                JSONObject entry = new JSONObject();
                entry.put("status", status.status);
                // Clamped at 0, so an entry stamped later than now never yields a negative age.
                entry.put("msAgo", Math.max(0, now - status.ms));
                array.put(entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e); // can't happen for plain values
        }
        return array;
    }

    // Clears all remembered statuses and sets the clock (testing only).
    public static synchronized void resetForTesting(VideoStarts.Clock clock) {
        sStatuses.clear();
        // A null clock restores the real elapsed-time clock.
        sClock = clock != null ? clock : SystemClock::elapsedRealtime;
    }
}
