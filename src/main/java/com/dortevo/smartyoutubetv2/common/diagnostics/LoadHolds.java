/*
 * Tracks the spans during which the load control chose not to continue loading, recording the
 * buffered time and allocated bytes at the start of each hold. onDecision opens a hold on the
 * first "don't continue" decision and closes it on the next "continue"; onPrepared closes any open
 * hold and discards the recorded ones. take clips the holds to a time range and formats them as
 * video start stages, while getHeldMs and addDetails report on the hold still in progress. All
 * access to the shared static state is synchronized on the class.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Remembers the periods when loading is put on hold (the load control decides not to continue loading),
 * to show them among the video start stages.
 *
 * A hold lasts from the first decision not to continue loading to the next decision to continue.
 */
public final class LoadHolds {
    static final int MAX_HOLDS = 8;
    // Buffered times above this limit (one day) aren't shown as such.
    private static final long MAX_BUFFERED_MS = 24*60*60*1000;
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    // The holds of the current session.
    private static final ArrayDeque<Hold> sHolds = new ArrayDeque<>();
    // The hold that is currently in progress, if any.
    private static Hold sOpen;

    private LoadHolds() {
    }

    /**
     * @param continueLoading whether loading continues; false starts a hold, true ends it
     * @param bufferedUs buffered microseconds
     * @param allocatedBytes bytes in the allocator
     */
    public static synchronized void onDecision(boolean continueLoading, long bufferedUs, long allocatedBytes) {
        // Example: stop at 1000, stop at 1500, continue at 2200 gives one hold from 1000 to 2200
        // holding the figures taken at 1000.
        if (!continueLoading) {
            if (sOpen == null) {
                // A new hold starts only if none is in progress.
                sOpen = new Hold(sClock.now(), bufferedUs / 1000, allocatedBytes);
                sHolds.addLast(sOpen);
                // Only the last MAX_HOLDS holds are kept; the oldest is dropped first.
                if (sHolds.size() > MAX_HOLDS) {
                    sHolds.removeFirst();
                }
            }
        } else if (sOpen != null) {
            sOpen.endMs = sClock.now();
            sOpen = null;
        }
    }

    /**
     * Called when a source is prepared.
     */
    public static synchronized void onPrepared() {
        if (sOpen != null) {
            sOpen.endMs = sClock.now();
            sOpen = null;
        }
        // Holds from before the preparation are dropped, the one in progress included.
        sHolds.clear();
    }

    /**
     * The time for which loading has been held consecutively. Or -1 if there's no hold in progress.
     */
    public static synchronized long getHeldMs() {
        // Example: a hold opened at 1000 gives 2500 when now is 3500.
        return sOpen != null ? sClock.now() - sOpen.startMs : -1;
    }

    /**
     * Adds the hold in progress, if any, to the failure details.
     */
    public static synchronized void addDetails(PlayerFailure failure) {
        // Both details get null when no hold is in progress, and the buffered one also when the
        // value is out of range.
        boolean hasBuffered = sOpen != null && sOpen.bufferedMs >= 0 && sOpen.bufferedMs <= MAX_BUFFERED_MS;
        failure
                .detail("loadHeldMs", sOpen != null ? sClock.now() - sOpen.startMs : null)
                .detail("loadHeldBufferedMs", hasBuffered ? sOpen.bufferedMs : null);
    }

    /**
     * @return the recorded holds in the start stage representation
     */
    static synchronized List<VideoStart.Stage> take(long fromMs, long toMs) {
        List<VideoStart.Stage> holds = new ArrayList<>();
        for (Hold hold : sHolds) {
            long startMs = Math.max(hold.startMs, fromMs);
            // A hold still in progress is treated as ending at toMs.
            long endMs = Math.min(hold.endMs >= 0 ? hold.endMs : toMs, toMs);
            // Holds that fall entirely outside the range end up with zero or negative length after
            // clipping and are skipped.
            if (endMs - startMs < 1) {
                continue;
            }
            String description;
            // Decimal megabytes, rounded: 2,500,000 bytes gives 3 MB.
            long allocatedMb = Math.round(hold.allocatedBytes / 1_000_000f);
            if (hold.bufferedMs >= 0 && hold.bufferedMs <= MAX_BUFFERED_MS) {
                description = String.format(Locale.US, "buffered %.1f s, %d MB",
                        hold.bufferedMs/1000f, allocatedMb);
            } else {
                description = String.format(Locale.US, "buffered to the end, %d MB", allocatedMb);
            }
            holds.add(new VideoStart.Stage("loading held", description, 1, startMs, endMs));
        }
        return holds;
    }

    // For tests: clears the recorded holds and sets the clock.
    static synchronized void resetForTesting(VideoStarts.Clock clock) {
        sHolds.clear();
        sOpen = null;
        sClock = clock != null ? clock : SystemClock::elapsedRealtime;
    }

    private static final class Hold {
        final long startMs;
        final long bufferedMs;
        final long allocatedBytes;
        long endMs = -1;

        Hold(long startMs, long bufferedMs, long allocatedBytes) {
            this.startMs = startMs;
            this.bufferedMs = bufferedMs;
            this.allocatedBytes = allocatedBytes;
        }
    }
}
