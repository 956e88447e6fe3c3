/*
 * Detects playback problems from periodic player samples and reports each kind at most once per
 * playback attempt. onSample is the main entry. A change of attempt resets the per-attempt state.
 * The gap since the last tick is then added to played time and to the freeze counters, and the
 * checks for stalls, missing video, freezes, frame drops and silent audio run in turn. The
 * callbacks onPrepare, onStarted, onResumed, onSeek and onInterrupted update shared state: the
 * seek time, the resume cause and the catch-up window that makes checkDrops ignore drops. During
 * the first START_MS of played time it also gathers a trail, frame counters and audio clock
 * growth, which takeStartFrames hands out once.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import com.dortevo.sharedutils.helpers.Helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checker engine for the playback-health feature: feed it one Sample per tick and it
 * returns the problem kinds newly detected. Each kind is reported once per playback attempt.
 * <ul>
 * <li>no_video - video track present but no frame rendered for {@link #NO_VIDEO_MS} of played time.</li>
 * <li>video_frozen - the clock advances but no new frames are rendered, or the clock is stuck.</li>
 * <li>start_frozen - a freeze near the start of playback that recovered.</li>
 * <li>frame_drops - many dropped frames within a sliding window.</li>
 * <li>audio_silent - audio silent since the start, or silent for a long time.</li>
 * <li>stalls - repeated buffering.</li>
 * </ul>
 */
public final class PlaybackHealth {
    public static final String KIND_NO_VIDEO = "no_video";
    public static final String KIND_VIDEO_FROZEN = "video_frozen";
    public static final String KIND_START_FROZEN = "start_frozen";
    public static final String KIND_FRAME_DROPS = "frame_drops";
    public static final String KIND_AUDIO_SILENT = "audio_silent";
    public static final String KIND_STALLS = "stalls";

    /** Played time that counts as the start of playback. */
    static final long START_MS = 10_000;
    /** Sampling interval after the start of playback. */
    private static final long TICK_MS = 2_000;
    /** Sampling interval during the start of playback and after a resume. */
    public static final long START_TICK_MS = 500;
    /**
     * Measured playing time without a rendered frame, summed over the attempt, after which
     * no_video is reported.
     */
    static final long NO_VIDEO_MS = 6_000;
    /**
     * Length of a true freeze that reports video_frozen once the freeze no longer counts as part
     * of the start.
     */
    static final long FROZEN_MS = 5_000;
    /** Freeze threshold during the start of playback. */
    static final long START_STUCK_MS = 8_000;
    /** Minimal freeze that is reported as start_frozen once it ends. */
    static final long START_FROZEN_MS = 2_000;
    /**
     * Frame drops are reported when at least DROPS_MIN frames and at least DROPS_RATIO
     * of all frames were dropped within DROPS_WINDOW_MS.
     */
    static final long DROPS_WINDOW_MS = 10_000;
    static final int DROPS_MIN = 30;
    private static final double DROPS_RATIO = 0.25;
    /** Stalls are reported after STALLS rebuffers lasting at least STALLS_MIN_MS in total. */
    static final int STALLS = 3;
    static final long STALLS_MIN_MS = 1_000;
    /**
     * Audio is reported silent when it was silent for SILENT_MS since the start
     * (within SILENT_START_SLACK_MS), or for LONG_SILENT_MS at any time.
     */
    static final long SILENT_MS = 15_000;
    static final long SILENT_START_SLACK_MS = 3_000;
    static final long LONG_SILENT_MS = 60_000;
    // Later causes take precedence over earlier ones
    private static final List<String> RESUME_CAUSES = Arrays.asList(PlaybackHealth.RESUMED_BY_BUFFERING,
            PlaybackHealth.RESUMED_BY_PAUSE, PlaybackHealth.RESUMED_BY_SEEK);
    /**
     * Caps both the start trail and the resume trail; at 500 ms ticks the first 10 s of played
     * time give about 21 rows.
     */
    private static final int MAX_START_TRAIL = 40;

    /**
     * Row layout of mFrames: index 0 is the tick time, 1 rendered, 2 dropped, 3
     * droppedToKeyframes; checkDrops, getDropsWindow and isDropsOneSkip read rows by these
     * indexes.
     */
    private static long[] toFramesRow(Sample sample) {
        return new long[] {sample.nowMs, sample.renderedFrames, sample.droppedFrames, sample.droppedToKeyframes};
    }

    /**
     * Silent from the start: silent for at least SILENT_MS, and the silence began
     * no later than SILENT_START_SLACK_MS after playback started.
     */
    public static boolean isSilentFromStart(Sample sample) {
        // For example, silentMs 15000 with playedMs 17000 means the silence began at 2000 ms,
        // within the 3000 ms slack, so it is true; with playedMs 19000 it began at 4000 ms and is
        // false.
        return sample.silentMs >= SILENT_MS && sample.playedMs - sample.silentMs <= SILENT_START_SLACK_MS;
    }

    // Interruptions of playback - buffering, pause, seek.
    public static final String RESUMED_BY_BUFFERING = "buffering";
    public static final String RESUMED_BY_PAUSE = "pause";
    public static final String RESUMED_BY_SEEK = "seek";
    /**
     * -1 after a new attempt or onPrepare, which makes the next gap 0 and that tick unmeasurable,
     * so it only sets the baselines.
     */
    private long mLastTickMs = -1;
    /**
     * Set to -1 on every non-playing tick, so the first playing tick after a pause is not
     * measured.
     */
    private long mLastPositionMs = -1;
    /**
     * Compared with the sample's renderedFrames to tell whether new frames were rendered since the
     * last playing tick.
     */
    private long mLastRendered = -1;
    private long mNoFrameMs;
    /**
     * Milliseconds during which the clock advanced but no frame was rendered; restarts at 0 as
     * soon as either condition fails.
     */
    private long mFrozenMs;
    /**
     * Milliseconds during which neither the clock nor the frames advanced.
     */
    private long mClockStillMs;
    private boolean mIsStartClockStill;
    /**
     * nowMs of the last seek. onStarted and onResumed use it to decide whether to start a
     * catch-up.
     */
    private long mSeekMs = -1;
    private long mResumedAtMs = -1;
    private String mInterruption; // cause for the next resume
    private final ArrayDeque<long[]> mFrames = new ArrayDeque<>(); // nowMs, rendered, dropped, droppedToKeyframes
    private long mCatchUpEndMs = -1; // end of the catch-up after a seek or a still start clock
    private long mCatchUpDropped = -1;
    private long mPlayedMs;
    private long mSoundBuffersSilent = -1; // sound buffers when the silence was reported
    private long mSoundBackMs = -1; // playedMs when sound buffers grew again after the silence
    private long mLongestFrozenMs;
    private long mStartFrozenMs;
    private final List<long[]> mStartTrail = new ArrayList<>(); // samples of the start of playback
    private boolean mIsStartMeasured;
    private StartFrames mStartFrames;
    private String mVideoId;
    /**
     * Starts at -1, so the first sample with a non-negative attempt is treated as a new attempt.
     */
    private long mAttempt = -1;
    private final Set<String> mReported = new HashSet<>();
    /**
     * Sums of counter growth gathered by addStartAudioClock; the mPrev fields below hold the last
     * raw totals and are -1 until a total is known.
     */
    private long mStartFramesMismatches;
    private long mStartClockMismatches;
    private long mStartHoldReleases;
    private int mStartTimestampState = -1;
    private long mStartLongestHoldMs = -1;
    private long mPrevFramesMismatches = -1;
    private long mPrevClockMismatches = -1;
    private long mPrevHoldReleases = -1;

    /**
     * Processes one tick and returns only the kinds first detected on it, or an empty list. The
     * nowMs values are expected to grow from tick to tick; a backwards step counts as a gap of 0.
     */
    public List<String> onSample(Sample sample) {
        if (sample.attempt != mAttempt) { // new playback attempt
            boolean isSameVideo = Helpers.equals(sample.videoId, mVideoId);
            // endStart must run before reset clears the counters. For a different video it closes
            // the old video's start measurement, and the result survives the reset so
            // takeStartFrames can still return it. For the same video no result is kept.
            StartFrames endedVideoStart = isSameVideo ? null : endStart();
            reset(sample.attempt);
            mStartFrames = endedVideoStart;
            if (!isSameVideo) {
                endResume(); // a resume only continues within the same video
            }
        }
        mVideoId = sample.videoId;
        List<String> detected = new ArrayList<>();

        mIsPlaying = sample.isPlaying;
        // For example, a last tick at 1000 and now 3000 give a gap of 2000; with no previous tick
        // the gap is 0.
        long gapMs = mLastTickMs >= 0 ? Math.max(0, sample.nowMs - mLastTickMs) : 0;
        // MAX_TICK_GAP_MS is 6000, so a 7000 ms gap is not added to played time, and both freeze
        // counters restart.
        boolean isGap = gapMs > MAX_TICK_GAP_MS;
        // Only a normal gap since a playing tick can be measured
        boolean isMeasurable = mLastTickMs >= 0 && mLastPositionMs >= 0 && !isGap;
        if (isGap) {
            mFrozenMs = 0;
            mClockStillMs = 0;
        }
        // Stalls are checked even on paused ticks, because the counts come from the sample itself.
        if (sample.stalls >= STALLS && sample.stallMs >= STALLS_MIN_MS) {
            report(detected, KIND_STALLS);
        }
        // Audio clock growth is gathered on every tick of the start, playing or not.
        if (!mIsStartMeasured) {
            addStartAudioClock(sample);
        }

        // A paused tick clears the position baseline and the freeze counters but keeps
        // mLastRendered.
        if (!sample.isPlaying) {
            mLastTickMs = sample.nowMs;
            mLastPositionMs = -1;
            mFrozenMs = 0;
            mClockStillMs = 0;
            return detected;
        }
        if (isMeasurable) {
            // The engine's own played time grows only by measured gaps, so pauses and long gaps
            // are left out; it is separate from sample.playedMs, which only the audio check reads.
            mPlayedMs += gapMs;
        }
        if (!mIsStartMeasured && sample.hasVideo && sample.renderedFrames >= 0 && sample.droppedFrames >= 0) {
            // Kept so that endStart can build a StartFrames if the start ends before START_MS is
            // reached.
            mLastFrames = new long[] {sample.renderedFrames, sample.droppedFrames, sample.droppedToKeyframes};
        }
        if (sample.hasVideo && sample.renderedFrames >= 0 && mPlayedMs <= START_MS && mStartTrail.size() < MAX_START_TRAIL) {
            mStartTrail.add(toTrailRow(mPlayedMs, sample));
        }
        // Resume trail rows are keyed by milliseconds since the resume rather than by played time.
        if (sample.hasVideo && sample.renderedFrames >= 0 && isResuming(sample.nowMs) && mResumeTrail.size() < MAX_START_TRAIL) {
            mResumeTrail.add(toTrailRow(Math.max(0, sample.nowMs - mResumedAtMs), sample));
        }

        if (sample.hasVideo && !sample.isVideoRendered && isMeasurable) {
            // Not cleared when a frame is rendered; only onPrepare or a new attempt sets it back
            // to 0.
            mNoFrameMs += gapMs;
            if (mNoFrameMs >= NO_VIDEO_MS) {
                report(detected, KIND_NO_VIDEO);
            }
        }

        if (sample.hasVideo && sample.isVideoRendered && sample.renderedFrames >= 0 && isMeasurable) {
            // The clock advances if the position moved at least half the gap. For example, a 2000
            // ms gap needs a move of at least 1000 ms.
            boolean isClockAdvancing = sample.positionMs - mLastPositionMs >= gapMs / 2;
            boolean isTrueFreeze = isClockAdvancing && sample.renderedFrames == mLastRendered;
            long prevFrozenMs = mFrozenMs;
            long prevClockStillMs = mClockStillMs;
            long frozenNow = isTrueFreeze ? mFrozenMs + gapMs : 0; // clock advances, frames don't
            long clockStillNow = !isClockAdvancing && sample.renderedFrames == mLastRendered ? mClockStillMs + gapMs : 0; // neither clock nor frames advance
            mFrozenMs = frozenNow;
            mClockStillMs = clockStillNow;
            mLongestFrozenMs = Math.max(mLongestFrozenMs, Math.max(frozenNow, clockStillNow));
            // Uses the larger of the previous and current freeze length, so a freeze that just
            // ended (frozenNow 0) is still judged by its length. For example, played 14000 with a
            // 5000 ms freeze began at 9000, which is within the start, so the threshold is 8000
            // rather than 5000.
            boolean isStart = isFreezeOfStart(Math.max(prevFrozenMs, frozenNow));
            if (mFrozenMs >= (isStart ? START_STUCK_MS : FROZEN_MS)) {
                report(detected, KIND_VIDEO_FROZEN);
            } else if (isStart && sample.renderedFrames != mLastRendered && prevFrozenMs >= START_FROZEN_MS
                    && !mReported.contains(KIND_VIDEO_FROZEN)) {
                // A freeze at the start has just ended
                mStartFrozenMs = prevFrozenMs;
                report(detected, KIND_START_FROZEN);
                // Drops counted during the freeze are not frame drops
                mFrames.clear();
            } else if (isClockAdvancing && prevClockStillMs >= START_FROZEN_MS && isFreezeOfStart(prevClockStillMs)
                    && !mReported.contains(KIND_VIDEO_FROZEN)) {
                // The clock stood still at the start and now moves again
                mStartFrozenMs = prevClockStillMs;
                mIsStartClockStill = true;
                report(detected, KIND_START_FROZEN);
                startCatchUp(sample.nowMs);
                mCatchUpDropped = -1;
            } else if (!isClockAdvancing && mClockStillMs >= START_STUCK_MS && !mReported.contains(KIND_VIDEO_FROZEN)) {
                mIsClockStuck = true;
                report(detected, KIND_VIDEO_FROZEN);
            }
        }

        if (sample.hasVideo && sample.renderedFrames >= 0 && sample.droppedFrames >= 0) {
            checkDrops(sample, detected);
        }

        // The first silent report stores the sound buffer count. When the count later rises above
        // it, mSoundBackMs records the sample's playedMs once.
        if (sample.hasAudio && !sample.isMuted && (isSilentFromStart(sample) || sample.silentMs >= LONG_SILENT_MS)) {
            if (mSoundBuffersSilent < 0) {
                mSoundBuffersSilent = sample.soundBuffers;
            }
            report(detected, KIND_AUDIO_SILENT);
        } else if (mSoundBuffersSilent >= 0 && mSoundBackMs < 0 && sample.soundBuffers > mSoundBuffersSilent) {
            mSoundBackMs = sample.playedMs;
        }

        // The start summary is taken on the first tick at or past START_MS of measured played time
        // that has frame counters.
        if (!mIsStartMeasured && mPlayedMs >= START_MS && sample.hasVideo && sample.renderedFrames >= 0 && sample.droppedFrames >= 0) {
            mIsStartMeasured = true;
            mStartFrames = new StartFrames(mVideoId, mPlayedMs, sample.renderedFrames, sample.droppedFrames,
                    sample.droppedToKeyframes, mLongestFrozenMs, getStartAudioClock());
        }

        // Baselines move only on playing ticks; paused ticks return early above.
        mLastTickMs = sample.nowMs;
        mLastPositionMs = sample.positionMs;
        mLastRendered = sample.renderedFrames;
        return detected;
    }

    /**
     * Keeps a sliding window of frame counters and reports frame_drops when drops in the window
     * pass both DROPS_MIN and DROPS_RATIO.
     */
    private void checkDrops(Sample sample, List<String> detected) {
        // During catch-up the window restarts on every tick, so drops from that time never count.
        // The catch-up continues while drops keep growing and nowMs stays before the end. Because
        // mCatchUpDropped starts at -1, any known drop count counts as growth on the first tick.
        if (mCatchUpEndMs >= 0) {
            // Catch-up lasts while drops keep growing, up to mCatchUpEndMs
            boolean isDuringCatchUp = sample.droppedFrames > mCatchUpDropped && sample.nowMs < mCatchUpEndMs;
            mCatchUpDropped = sample.droppedFrames;
            mCatchUpEndMs = isDuringCatchUp ? mCatchUpEndMs : -1;
            // The tick that ends the catch-up also clears the window, so the next window starts
            // after it.
            mFrames.clear();
            mFrames.addLast(toFramesRow(sample));
            return;
        }

        long[] prev = mFrames.peekLast();
        if (prev != null && (sample.renderedFrames < prev[1] || sample.droppedFrames < prev[2])) {
            // Counters were reset: start a new window
            mFrames.clear();
        }
        mFrames.addLast(toFramesRow(sample));
        // Keeps at least one row. For example, with now at 20000 an oldest row at 9000 is 11000 ms
        // old and is removed.
        while (mFrames.size() > 1 && sample.nowMs - mFrames.peekFirst()[0] > DROPS_WINDOW_MS) {
            mFrames.removeFirst();
        }
        long[] oldest = mFrames.peekFirst();
        long dropsInWindow = sample.droppedFrames - oldest[2];
        long rendersInWindow = sample.renderedFrames - oldest[1];
        // The window is still kept up to date, but no report is made while a start freeze of at
        // least 2000 ms lasts.
        if (mFrozenMs >= START_FROZEN_MS && isFreezeOfStart(mFrozenMs)) {
            return; // drops during a freeze at the start are not frame drops
        }
        // For example, 30 drops with 90 renders gives 30 ≥ 0.25 × 120 = 30, which is reported; 30
        // drops with 100 renders needs 32.5 and is not.
        if (dropsInWindow >= DROPS_MIN && dropsInWindow >= DROPS_RATIO * (dropsInWindow + rendersInWindow)) {
            report(detected, KIND_FRAME_DROPS);
        }
    }

    /**
     * True when the freeze began before START_MS of played time; for example, played 12000 with a
     * 3000 ms freeze began at 9000.
     */
    private boolean isFreezeOfStart(long freezeMs) {
        return mPlayedMs - freezeMs < START_MS;
    }

    /** Longer gaps between ticks are not measured. */
    static final long MAX_TICK_GAP_MS = 3 * TICK_MS;

    /** A resume this soon after a seek starts a catch-up. */
    static final long SEEK_RESUME_MS = 5_000;
    /** Longest catch-up during which dropped frames are ignored. */
    static final long CATCH_UP_MS = 2_000;

    /**
     * Summary of the start of playback. It is taken when START_MS of played time is reached, or
     * earlier through endStart, and it holds the frame counters at that moment, the longest freeze
     * so far and the audio clock growth.
     */
    public static final class StartFrames {
        public final String videoId;
        public final long playedMs;
        public final long renderedFrames;
        public final long droppedFrames;
        public final long droppedToKeyframes;
        public final long longestFrozenMs;
        /**
         * Null when no sample carried the audio clock counters.
         */
        public final StartAudioClock audioClock;

        StartFrames(String videoId, long playedMs, long renderedFrames, long droppedFrames, long droppedToKeyframes,
                long longestFrozenMs) {
            this(videoId, playedMs, renderedFrames, droppedFrames, droppedToKeyframes, longestFrozenMs, null);
        }

        StartFrames(String videoId, long playedMs, long renderedFrames, long droppedFrames, long droppedToKeyframes,
                long longestFrozenMs, StartAudioClock audioClock) {
            this.videoId = videoId;
            this.playedMs = playedMs;
            this.renderedFrames = renderedFrames;
            this.droppedFrames = droppedFrames;
            this.droppedToKeyframes = droppedToKeyframes;
            this.longestFrozenMs = longestFrozenMs;
            this.audioClock = audioClock;
        }
    }

    /**
     * Audio clock counters gathered during the start of playback.
     */
    public static final class StartAudioClock {
        /** Last audio timestamp state seen during the start. */
        public final int timestampState;
        /** Growth of the frames mismatch counter during the start. */
        public final long framesMismatches;
        /** Growth of the clock mismatch counter during the start. */
        public final long clockMismatches;
        /** Growth of the hold release counter during the start. */
        public final long holdReleases;
        /** Longest hold seen during the start. */
        public final long longestHoldMs;

        StartAudioClock(int timestampState, long framesMismatches, long clockMismatches, long holdReleases,
                        long longestHoldMs) {
            this.timestampState = timestampState;
            this.framesMismatches = framesMismatches;
            this.clockMismatches = clockMismatches;
            this.holdReleases = holdReleases;
            this.longestHoldMs = longestHoldMs;
        }
    }

    /**
     * One tick of player state.
     */
    public static final class Sample {
        /**
         * A change of this value makes onSample reset all per-attempt state.
         */
        public long attempt;
        public String videoId;
        /**
         * The player's own played time. Only the audio silence checks read it; the other checks
         * use the engine's measured time.
         */
        public long playedMs;
        public long nowMs;
        public long positionMs;
        public boolean isPlaying;
        public boolean hasVideo;
        public boolean isVideoRendered;
        /**
         * Negative values mean unknown and disable the freeze, drops and trail checks that need
         * the counter.
         */
        public long renderedFrames = -1;
        public long droppedFrames = -1;
        public long droppedToKeyframes = -1; // -1 = unknown
        public boolean hasAudio;
        public boolean isMuted;
        public long soundBuffers;
        public long silentMs;
        /**
         * Rebuffer count compared with STALLS, together with stallMs compared with STALLS_MIN_MS.
         */
        public int stalls;
        public long stallMs;
        /**
         * Only recorded in trail rows.
         */
        public long inputBuffers = -1;
        // Audio clock state; -1 = unknown
        public int audioTimestampState = -1;
        public long audioPlayheadMs = -1;
        public long audioLatencyMs = -1;
        // Cumulative audio clock counters; -1 = unknown
        public long audioLongestHoldMs = -1;
        public long audioTotalFramesMismatches = -1;
        public long audioTotalClockMismatches = -1;
        public long audioTotalHoldReleases = -1;
    }

    /** Records the cause of a playback interruption; later causes in RESUME_CAUSES take precedence. */
    public void onInterrupted(String cause) {
        // indexOf returns -1 for null or an unlisted cause. Any listed cause therefore replaces
        // null, while an unlisted cause never replaces anything. For example, buffering and then
        // seek leaves seek, and seek and then pause also leaves seek.
        if (RESUME_CAUSES.indexOf(cause) > RESUME_CAUSES.indexOf(mInterruption)) {
            mInterruption = cause;
        }
    }

    /** The player is being prepared again. */
    public void onPrepare() {
        // Unlike reset, keeps played time, reported kinds, the drops window and the start
        // measurement, and clears only baselines, freeze counters, the seek and the catch-up.
        mLastTickMs = -1;
        mLastPositionMs = -1;
        mLastRendered = -1;
        mNoFrameMs = 0;
        mFrozenMs = 0;
        mClockStillMs = 0;
        mSeekMs = -1;
        mCatchUpEndMs = -1;
        mCatchUpDropped = -1;
    }

    /** Playback has started. */
    public void onStarted(long nowMs) {
        // A seek still pending from before the start begins a catch-up however long ago it was.
        mInterruption = null;
        endResume();
        if (mSeekMs >= 0) {
            startCatchUp(nowMs);
        }
    }

    /** Playback resumed after buffering, a pause or a seek. */
    public void onResumed(long nowMs) {
        mResumedAtMs = nowMs;
        mResumedBy = mInterruption;
        mInterruption = null;
        mResumeTrail.clear();
        // For example, a seek at 1000 and a resume at 5500 give 4500 ≤ 5000, so drops are ignored
        // up to 7500 at most.
        if (mSeekMs >= 0 && nowMs - mSeekMs <= SEEK_RESUME_MS) {
            startCatchUp(nowMs);
        }
    }

    private void startCatchUp(long nowMs) {
        mCatchUpEndMs = nowMs + CATCH_UP_MS;
        // -1 makes the first known drop count of the catch-up count as growth.
        mCatchUpDropped = -1;
    }

    public void onSeek(long nowMs) {
        onInterrupted(RESUMED_BY_SEEK);
        // The seek also becomes the interruption cause, which outranks buffering and pause.
        mSeekMs = nowMs;
    }

    private boolean isResuming(long nowMs) {
        // Only within START_MS of the last resume; always false after endResume sets mResumedAtMs
        // to -1.
        return mResumedAtMs >= 0 && nowMs - mResumedAtMs <= START_MS;
    }

    /**
     * Sampling interval: TICK_MS after the start when not resuming, or while paused after some
     * playback; START_TICK_MS otherwise.
     */
    public long getTickMs() {
        // For example, played 12000 and not resuming gives 2000; paused with nothing played gives
        // 500.
        return (mPlayedMs >= START_MS && !isResuming(mLastTickMs)) || (!mIsPlaying && mPlayedMs != 0)
                ? TICK_MS : START_TICK_MS;
    }

    /** Length of the reported start_frozen. */
    public long getStartFrozenMs() {
        return mStartFrozenMs;
    }

    /** Whether start_frozen was caused by a clock standing still. */
    public boolean isStartClockStill() {
        return mIsStartClockStill;
    }

    /** Whether video_frozen was caused by a stuck clock. */
    public boolean isClockStuck() {
        return mIsClockStuck;
    }

    public long getClockStillMs() {
        return mClockStillMs;
    }

    public List<long[]> getStartTrail() {
        // Returns the live list during the start and an empty list once more than START_MS has
        // been played.
        return mPlayedMs <= START_MS ? mStartTrail : new ArrayList<>();
    }

    /**
     * Sliding window of the frame drops detector: {msAgo, rendered, dropped, droppedToKeyframes}.
     */
    public List<long[]> getDropsWindow(long nowMs) {
        // Returns new rows with ages relative to nowMs, so changing them leaves the window
        // untouched.
        List<long[]> relative = new ArrayList<>();
        for (long[] row : mFrames) {
            relative.add(new long[] {nowMs - row[0], row[1], row[2], row[3]}); // ms ago, rendered, dropped, droppedToKeyframes
        }
        return relative;
    }

    /**
     * Whether droppedToKeyframes grew by exactly one within the drops window.
     */
    public boolean isDropsOneSkip() {
        long[] first = mFrames.peekFirst();
        long[] last = mFrames.peekLast();
        // An unknown first value of -1 is excluded. For example, 4 at the oldest row and 5 at the
        // newest gives true.
        return first != null && last != null && first[3] >= 0 && last[3] - first[3] == 1;
    }

    private static long[] toTrailRow(long movedMs, Sample sample) {
        // Row layout: time moved, position, rendered, dropped, input buffers, droppedToKeyframes,
        // timestamp state, playhead, latency.
        return new long[] {movedMs, sample.positionMs, sample.renderedFrames, sample.droppedFrames, sample.inputBuffers,
                sample.droppedToKeyframes, sample.audioTimestampState, sample.audioPlayheadMs, sample.audioLatencyMs};
    }

    /**
     * Does nothing unless the hold release total is known, and that same counter decides later
     * whether getStartAudioClock returns a value.
     */
    private void addStartAudioClock(Sample sample) {
        if (sample.audioTotalHoldReleases < 0) {
            return; // audio clock counters are not available
        }
        mStartFramesMismatches = clockGrowth(mStartFramesMismatches, mPrevFramesMismatches, sample.audioTotalFramesMismatches);
        mStartClockMismatches = clockGrowth(mStartClockMismatches, mPrevClockMismatches, sample.audioTotalClockMismatches);
        mStartHoldReleases = clockGrowth(mStartHoldReleases, mPrevHoldReleases, sample.audioTotalHoldReleases);
        mStartTimestampState = sample.audioTimestampState;
        // Starts from -1, so an unknown sample value of -1 leaves it unchanged.
        mStartLongestHoldMs = Math.max(mStartLongestHoldMs, sample.audioLongestHoldMs);
        if (sample.audioTotalFramesMismatches >= 0) {
            mPrevFramesMismatches = sample.audioTotalFramesMismatches;
        }
        if (sample.audioTotalClockMismatches >= 0) {
            mPrevClockMismatches = sample.audioTotalClockMismatches;
        }
        mPrevHoldReleases = sample.audioTotalHoldReleases;
    }

    /** Adds the growth of a cumulative counter; a counter that went down counts as restarted from zero. */
    private static long clockGrowth(long sum, long prev, long total) {
        if (total < 0) {
            return sum;
        }
        if (prev < 0) {
            return sum; // the first known value is the baseline
        }
        // For example, prev 5 and total 8 add 3, while prev 8 and total 2 treat the counter as
        // restarted and add 2.
        return sum + (total >= prev ? total - prev : total);
    }

    private StartAudioClock getStartAudioClock() {
        return mPrevHoldReleases < 0 ? null : new StartAudioClock(mStartTimestampState,
                mStartFramesMismatches, mStartClockMismatches, mStartHoldReleases, mStartLongestHoldMs);
    }

    /** Samples after the last resume. */
    private final List<long[]> mResumeTrail = new ArrayList<>();
    /** Cause of the last resume. */
    private String mResumedBy;

    public List<long[]> getResumeTrail() {
        // Empty once START_MS has passed since the resume, judged at the last tick time.
        return isResuming(mLastTickMs) ? mResumeTrail : new ArrayList<>();
    }

    public String getResumedBy() {
        return mResumedBy;
    }

    /** Ends the start measurement early with the last known frame counters, or returns null. */
    public StartFrames endStart() {
        // Marks the start as measured, so onSample builds no second summary for this attempt;
        // returns null if nothing was played or no frame counters were seen.
        if (!mIsStartMeasured && mPlayedMs > 0 && mLastFrames != null) {
            mIsStartMeasured = true;
            return new StartFrames(mVideoId, mPlayedMs, mLastFrames[0], mLastFrames[1], mLastFrames[2],
                    mLongestFrozenMs, getStartAudioClock());
        }
        return null;
    }

    /**
     * @return playedMs when sound came back after an audio_silent report, or -1 if it
     * didn't or was already taken.
     */
    public long takeSoundBackMs() {
        // The flag is cleared only by reset, so the value is returned at most once per attempt.
        if (mSoundBackMs < 0 || mIsSoundBackTaken) {
            return -1;
        }
        mIsSoundBackTaken = true; // once per attempt
        return mSoundBackMs;
    }

    public StartFrames takeStartFrames() {
        // One-shot: a second call returns null until a new summary is made.
        StartFrames result = mStartFrames;
        mStartFrames = null;
        return result;
    }

    private void report(List<String> detected, String kind) {
        // Set.add returns false for a kind already reported, which keeps it out of the result.
        if (mReported.add(kind)) { // once per kind per attempt
            detected.add(kind);
        }
    }

    private void reset(long attempt) {
        // Leaves the interruption cause, seek time, catch-up and resume state untouched; onSample
        // ends the resume only when the video changes.
        mAttempt = attempt;
        mReported.clear();
        mLastTickMs = -1;
        mLastPositionMs = -1;
        mLastRendered = -1;
        mNoFrameMs = 0;
        mFrozenMs = 0;
        mClockStillMs = 0;
        mIsStartClockStill = false;
        mIsClockStuck = false;
        mFrames.clear();
        mPlayedMs = 0;
        mSoundBuffersSilent = -1;
        mSoundBackMs = -1;
        mIsSoundBackTaken = false;
        mLongestFrozenMs = 0;
        mStartFrozenMs = 0;
        mStartTrail.clear();
        mIsStartMeasured = false;
        mStartFrames = null;
        mLastFrames = null;
        mStartFramesMismatches = 0;
        mStartClockMismatches = 0;
        mStartHoldReleases = 0;
        mStartTimestampState = -1;
        mStartLongestHoldMs = -1;
        mPrevFramesMismatches = -1;
        mPrevClockMismatches = -1;
        mPrevHoldReleases = -1;
    }

    private void endResume() {
        mResumedAtMs = -1;
        mResumedBy = null;
        mResumeTrail.clear();
    }

    private boolean mIsClockStuck;
    /**
     * Last sample's isPlaying, read by getTickMs.
     */
    private boolean mIsPlaying;
    private long[] mLastFrames; // rendered, dropped, droppedToKeyframes of the last sample of the start
    private boolean mIsSoundBackTaken;
}
