/*
 * Computes the seek step for scrubbing: each nextStepMs call with accelerate set continues a
 * session whose step grows by half at most once a second. Reset ends the session, so the next call
 * starts over.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks;

/**
 * Scrubbing acceleration: while a scrub session runs, the step grows by
 * {@link #SPEED_INCREASE_FACTOR} at most once per {@link #SPEED_INCREASE_PERIOD_MS}.
 *
 * The instance tracks one session: the first step of a session is the initial step,
 * and once a period has passed since the last increase it is multiplied by the factor.
 */
final class SeekAccelerator {
    /** Abstracts the wall clock so the increase can be unit-tested. */
    interface Clock {
        /**
         * Only differences between its values are used.
         */
        long nowMs();
    }

    private static final long SPEED_INCREASE_PERIOD_MS = 1_000;
    private static final double SPEED_INCREASE_FACTOR = 1.5;
    /**
     * Sentinel meaning no session is running; reset restores it.
     */
    private static final long NO_STEP = -1;

    // Upper bound for the accelerated step (half of Long.MAX_VALUE)
    static final long MAX_STEP_MS = 0x3F_FF_FF_FF_FF_FF_FF_FFL;

    private final Clock mClock;
    private long mStepMs = NO_STEP;

    private long mLastIncreaseMs;

    SeekAccelerator(Clock clock) {
        mClock = clock;
    }

    /** Ends the current session. */
    void reset() {
        mStepMs = NO_STEP;
    }

    /**
     * Returns the step for the current scrub session.
     *
     * @param initialStepMs step used when a session starts, or when not accelerating
     * @param accelerate true to continue the current session and let its step grow
     */
    long nextStepMs(long initialStepMs, boolean accelerate) {
        long now = mClock.nowMs();
        // A false accelerate or a missing session restarts from initialStepMs, even mid-session.
        if (!accelerate || mStepMs == NO_STEP) {
            // start a new session with initialStepMs
            mStepMs = initialStepMs;
            mLastIncreaseMs = now;
        } else if (now - mLastIncreaseMs >= SPEED_INCREASE_PERIOD_MS) {
            // E.g. 1000 becomes 1500, then 2250 a second later; the cast drops fractions.
            mStepMs = Math.min((long) (mStepMs * SPEED_INCREASE_FACTOR), MAX_STEP_MS);
            // Restarting the period here limits growth to one increase per period.
            mLastIncreaseMs = now;
        }
        return mStepMs;
    }
}
