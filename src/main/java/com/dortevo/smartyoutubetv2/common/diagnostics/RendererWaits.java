/*
 * Records the intervals during which the video or audio renderer reported not ready, keeping a
 * bounded history per track, and clips them to a requested time window. onReadiness passes on only
 * real changes; onChange opens a Wait on a switch to not ready, and end closes it on a switch to
 * ready. onPrepare wipes both tracks before each new video. take reads both histories, video
 * first, and returns stages for waits long enough inside the window, with open waits running to
 * the window end.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks when video/audio renderers were not ready, and turns the waits that
 * overlapped a video start into timeline stages showing what held the video back.
 */
public final class RendererWaits {
    /**
     * Per-track history bound; adding a ninth wait drops the oldest.
     */
    static final int MAX_WAITS = 8;
    static final long MIN_WAIT_MS = 200; // shorter waits are skipped

    private RendererWaits() {}

    private static final class Wait {
        final long startMs;
        long endMs = -1; // -1 while still not ready

        Wait(long startMs) {
            this.startMs = startMs;
        }
    }

    private static final class Track {
        final String stage;
        final ArrayDeque<Wait> waits = new ArrayDeque<>();
        /**
         * While set, this is also the last element of waits, so closing it updates the entry that
         * take reads.
         */
        Wait open; // wait in progress, not yet ready
        volatile boolean isReady;
        /**
         * False means no report has come since onPrepare, which forces the next report through
         * regardless of isReady.
         */
        volatile boolean isKnown;

        Track(String stage) {
            this.stage = stage;
        }
    }

    private static final Track sVideo = new Track("video not ready");
    private static final Track sAudio = new Track("audio not ready");

    // Injectable so tests can use a fake clock.
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    /**
     * Reports are deduplicated: only a change of readiness, or the first report after
     * onPrepare(), changes the timeline.
     */
    public static void onReadiness(int trackType, boolean isReady) {
        Track track;
        if (trackType == C.TRACK_TYPE_VIDEO) {
            track = sVideo;
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            track = sAudio;
        } else {
            return;
        }
        // Right after onPrepare, the first report always passes, even if it matches the stale
        // isReady value.
        if (!track.isKnown || track.isReady != isReady) {
            onChange(track, isReady);
        }
    }

    /**
     * Clears the waits and readiness flags, so the next video reports its readiness anew.
     */
    public static synchronized void onPrepare() {
        for (Track track : new Track[] {sVideo, sAudio}) {
            track.waits.clear();
            // Clearing open too stops a wait left from the previous video from being closed by
            // this video's first ready report.
            track.open = null;
            track.isKnown = false;
        }
    }

    private static synchronized void onChange(Track track, boolean isReady) {
        long now = sClock.now();
        track.isReady = isReady;
        track.isKnown = true;
        if (isReady) {
            end(track, now);
        } else if (track.open == null) {
            track.open = new Wait(now);
            track.waits.addLast(track.open);
            if (track.waits.size() > MAX_WAITS) {
                track.waits.removeFirst();
            }
        }
    }

    private static void end(Track track, long now) {
        // A ready report with no open wait, such as the first one after onPrepare, only updates
        // the flags.
        if (track.open != null) {
            track.open.endMs = now;
            track.open = null;
        }
    }

    // Returns not-ready waits overlapping [fromMs, toMs], clipped to the window.
    // Too-short waits are skipped.
    static synchronized List<VideoStart.Stage> take(long fromMs, long toMs) {
        List<VideoStart.Stage> stages = new ArrayList<>();
        for (Track track : new Track[] {sVideo, sAudio}) {
            for (Wait wait : track.waits) {
                boolean isOngoing = wait.endMs < 0;
                // Example with window [1000, 3000]: a wait from 800 to 1150 clips to 1000..1150,
                // which is 150 ms, so it is skipped. An open wait from 2500 becomes 2500..3000,
                // labelled "still going".
                long startMs = Math.max(wait.startMs, fromMs);
                long endMs = isOngoing ? toMs : Math.min(wait.endMs, toMs);

                // Waits lying wholly outside the window give a negative length and are dropped by
                // the same test.
                if (endMs - startMs < MIN_WAIT_MS) {
                    continue;
                }
                stages.add(new VideoStart.Stage(track.stage, isOngoing ? "still going" : null, 1, startMs, endMs));
            }
        }
        return stages;
    }

    // Clears all tracked waits and sets the clock (testing only).
    static synchronized void resetForTesting(VideoStarts.Clock clock) {
        onPrepare();
        sClock = clock != null ? clock : SystemClock::elapsedRealtime;
    }
}
