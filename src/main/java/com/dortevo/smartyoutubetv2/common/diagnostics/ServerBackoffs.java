/*
 * Keeps a bounded FIFO of server-requested reconnect delays, each stamped with sClock when
 * reported, and renders those that begin inside a window as stages. onBackoff appends and evicts.
 * take filters by start time and clipped length, then either lists each backoff or collapses them
 * into one "server hold" stage. getEndMs clips the end of a backoff, its start plus the asked
 * delay, to the window end.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records backoffs (delays the server asks for before reconnecting) and turns the
 * ones that overlapped a video start into timeline stages.
 */
public final class ServerBackoffs {
    private ServerBackoffs() {}

    // Bound of the kept backoffs.
    private static final int MAX_KEPT = 1000;
    static final int MAX_BACKOFFS = 8; // more backoffs are summarized in one stage

    // Each entry is long[] {startMs, backoffTimeMs}.
    private static final ArrayDeque<long[]> sBackoffs = new ArrayDeque<>();

    // Injectable so tests can use a fake clock.
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    public static synchronized void onBackoff(int backoffTimeMs) {
        // The asked delay is stored as given, so the end is derived later as start plus delay.
        sBackoffs.addLast(new long[] {sClock.now(), backoffTimeMs});
        if (sBackoffs.size() > MAX_KEPT) {
            sBackoffs.removeFirst();
        }
    }

    // Returns stages of the backoffs starting within [fromMs, toMs], clipped to the window.
    // Nothing is reported for under 1 ms of waiting. If there are
    // up to MAX_BACKOFFS backoffs they are listed each one, a single summary above that limit.
    static synchronized List<VideoStart.Stage> take(long fromMs, long toMs) {
        // Backoffs starting in the window with at least 1 ms of wait inside it.
        List<long[]> overlapping = new ArrayList<>();
        for (long[] backoff : sBackoffs) {
            // Backoffs starting before fromMs are excluded even if still running. With window [0,
            // 1000], a backoff at 1000 clips to zero length and is dropped, while one at 999 is
            // kept as 999..1000.
            if (backoff[0] >= fromMs && getEndMs(backoff, toMs) - backoff[0] >= 1) {
                overlapping.add(backoff);
            }
        }

        List<VideoStart.Stage> result = new ArrayList<>();
        if (overlapping.size() <= MAX_BACKOFFS) {
            for (long[] backoff : overlapping) {
                String detail = String.format(Locale.US, "%d ms asked", backoff[1]);
                result.add(new VideoStart.Stage("server backoff", detail, 1, backoff[0], getEndMs(backoff, toMs)));
            }
        } else {
            long[] first = overlapping.get(0);
            long[] last = overlapping.get(overlapping.size() - 1);
            // Takes the latest clipped end of all the backoffs, because an early long backoff can
            // outlast later short ones.
            long endMs = first[0];
            for (long[] backoff : overlapping) {
                endMs = Math.max(endMs, getEndMs(backoff, toMs));
            }
            // The buffer is full and its oldest entry is in the window,
            // so older backoffs may have been dropped.
            long[] oldestStored = sBackoffs.peekFirst();
            boolean isTruncated = sBackoffs.size() >= MAX_KEPT && oldestStored != null && oldestStored[0] >= fromMs;
            // For example, twelve backoffs with a truncated buffer give "12+ waits, first 500 ms
            // asked, last 2000 ms asked".
            String detail = String.format(Locale.US, "%d%s waits, first %d ms asked, last %d ms asked",
                    overlapping.size(), isTruncated ? "+" : "", first[1], last[1]);
            result.add(new VideoStart.Stage("server hold", detail, 1, first[0], endMs));
        }
        return result;
    }

    private static long getEndMs(long[] backoff, long toMs) {
        // A zero or negative delay gives an end at or before the start, which take filters out.
        return Math.min(backoff[0] + backoff[1], toMs);
    }

    // Clears all recorded backoffs and sets the clock (testing only).
    static synchronized void resetForTesting(VideoStarts.Clock clock) {
        sBackoffs.clear();
        sClock = clock != null ? clock : SystemClock::elapsedRealtime;
    }
}
