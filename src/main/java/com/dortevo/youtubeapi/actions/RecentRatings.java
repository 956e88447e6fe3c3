/*
 * Keeps one Rating per video id, each linked to the rating it replaced, with a clock that decides
 * expiry. rate stores the new entry through put, then runs the action. If the action throws, undo
 * marks that entry failed and walks its chain to the newest entry that did not fail. get returns a
 * stored status only while it is still unexpired.
 */
package com.dortevo.youtubeapi.actions;

import com.dortevo.sharedutils.helpers.Helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Tiny in-memory store of ratings made in the past few minutes.
 *
 * Its effect is limited in time. After ten minutes, it will always forget
 * about a rating it made before. A rating whose action failed is rolled back
 * to the last rating that did not fail.
 */
final class RecentRatings {
    /**
     * isExpired compares with strict greater-than, so an entry exactly ten minutes old still
     * counts.
     */
    static final long MAX_AGE_MS = 10 * 60 * 1000;
    private final Map<String, Rating> mRatings = new HashMap<>();
    private final Clock mClock;

    /**
     * An injected Clock lets expiry be driven by a fixed time source.
     */
    RecentRatings(Clock clock) {
        mClock = clock;
    }

    RecentRatings() {
        this(System::currentTimeMillis);
    }

    interface Clock {
        long nowMs();
    }

    void rate(String videoId, int rating, Runnable action) {
        Rating undo = put(videoId, rating);

        try {
            // The action runs outside the lock, so a slow call does not block get or other writes.
            action.run();
        } catch (RuntimeException ex) {
            undo(videoId, undo);
            throw ex;
        }
    }

    synchronized Rating put(String id, int likeStatus) {
        long t = mClock.nowMs();
        // Pruning on every write bounds the map to recent entries, so previous is never expired
        // when linked.
        Helpers.removeIf(mRatings.values(), rating -> isExpired(rating, t));
        Rating previous = mRatings.get(id);
        Rating rating = new Rating(likeStatus, t, previous);
        mRatings.put(id, rating);
        return rating;
    }

    void undo(String videoId, Rating rollbackRating) {
        synchronized (this) {
            rollbackRating.mIsFailed = true;
            // If a newer entry or clear() replaced this one, only the flag changes. For example,
            // like A, then dislike B linked to A. When A fails, the map keeps B. When B then
            // fails, the walk skips A and the id is removed.
            if (mRatings.get(videoId) != rollbackRating) {
                return;
            }

            Rating lastGoodRating = rollbackRating.mPrevious;
            while (lastGoodRating != null && lastGoodRating.mIsFailed) {
                lastGoodRating = lastGoodRating.mPrevious;
            }
            if (lastGoodRating != null) {
                mRatings.put(videoId, lastGoodRating);
            } else {
                mRatings.remove(videoId);
            }
        }
    }

    synchronized Integer get(String videoId) {
        // Wrapped Rating is the data type internally, not the like status.
        Rating lastRating = mRatings.get(videoId);
        // A restored fallback may have aged past the limit since it was stored, so expiry is
        // checked again.
        if (lastRating == null || isExpired(lastRating, mClock.nowMs())) {
            return null;
        }
        return lastRating.mLikeStatus;
    }

    synchronized void clear() {
        mRatings.clear();
    }

    private static boolean isExpired(Rating rating, long nowMs) {
        return nowMs - rating.mTimeMs > MAX_AGE_MS;
    }

    static final class Rating {
        private final int mLikeStatus;
        private final long mTimeMs;
        private final Rating mPrevious;
        private boolean mIsFailed;

        private Rating(int likeStatus, long timeMs, Rating previous) {
            mLikeStatus = likeStatus;
            mTimeMs = timeMs;
            mPrevious = previous;
        }
    }
}
