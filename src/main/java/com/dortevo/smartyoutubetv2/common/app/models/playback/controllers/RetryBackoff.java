/*
 * Computes retry delays that double with each consecutive attempt for the same failure key, capped
 * at a maximum. The last key and its attempt count are the only state, shared by next, getCount
 * and reset, and a change of key restarts the count.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.sharedutils.helpers.Helpers;

/**
 * Doubling delay for repeated retries of the same failure. Keyed on a failure descriptor
 * so that only consecutive failures with the same key accumulate; a different key starts
 * over from the first delay.
 */
final class RetryBackoff {
    private final long mFirstMs;
    private final long mMaxMs;
    private String mKey;
    private int mCount;

    RetryBackoff(long firstMs, long maxMs) {
        mFirstMs = firstMs;
        mMaxMs = maxMs;
    }

    /** Returns the delay before the next retry for this failure and advances the counter. */
    long next(String key) {
        if (!Helpers.equals(key, mKey)) {
            mKey = key;
            mCount = 0;
        }
        // The shift is capped at 16, so counts beyond that reuse one delay before the mMaxMs cap
        // applies; with firstMs 500 and maxMs 3000, counts 0, 1, 2 and 3 give 500, 1000, 2000 and
        // 3000.
        long delay = mFirstMs << Math.min(mCount, 16);
        mCount++;
        return Math.min(delay, mMaxMs);
    }

    /** Current attempt number (0-based) for a failure, 0 if the failure changed. */
    int getCount(String key) {
        return Helpers.equals(key, mKey) ? mCount : 0;
    }

    /** Clears accumulated backoff. */
    void reset() {
        mKey = null;
        mCount = 0;
    }
}
