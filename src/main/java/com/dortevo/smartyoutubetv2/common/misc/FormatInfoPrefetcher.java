/*
 * Keeps at most one prefetch, in a singleton created on first call. prefetch subscribes to a
 * cached request that stores the result and its load time. take turns that state into an
 * observable and then clears everything through cancel. Both callbacks compare their id with
 * mVideoId, so a request that was replaced or cancelled changes nothing.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.os.SystemClock;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * Loads a video's format info ahead of playback; {@link #take} hands it over.
 */
public final class FormatInfoPrefetcher {
    /** A loaded format info older than this is not handed over. */
    private static final long MAX_AGE_MS = 120_000;

    private static FormatInfoPrefetcher sInstance;

    private String mVideoId;
    private Observable<MediaItemFormatInfo> mPending;
    private MediaItemFormatInfo mFormatInfo;
    /**
     * Uptime in milliseconds when mFormatInfo was stored; 0 when empty.
     */
    private long mLoadedAt;
    private Disposable mAction;

    private FormatInfoPrefetcher() {
    }

    public static FormatInfoPrefetcher instance() {
        if (sInstance == null) {
            sInstance = new FormatInfoPrefetcher();
        }

        return sInstance;
    }

    /**
     * Starts loading {@code videoId}'s formats.
     * A restart for the video already loading or freshly loaded is skipped.
     */
    public void prefetch(String videoId) {
        if (videoId == null) {
            return;
        }

        // The same id within two minutes is a no-op, while a stale result or a failed load starts
        // a new request.
        if (videoId.equals(mVideoId) && (isLoading() || isFresh())) {
            return;
        }

        cancel();

        mVideoId = videoId;
        // cache() runs the request once and replays its result, so the observable given out by
        // take gets the same formats without a second fetch.
        mPending = MediaServiceManager.getFormatInfoObserve(videoId).cache();
        mAction = mPending.subscribe(
                formatInfo -> {
                    if (videoId.equals(mVideoId)) {
                        mFormatInfo = formatInfo;
                        mLoadedAt = SystemClock.uptimeMillis();
                    }
                },
                error -> {
                    if (videoId.equals(mVideoId)) {
                        // The error clears the state, so isLoading becomes false and the next
                        // prefetch tries again.
                        cancel();
                    }
                }
        );
    }

    /**
     * Hands over {@code videoId}'s prefetch, finished or in flight, and leaves an empty prefetcher behind.
     *
     * @return the prefetch's observable, or {@code null} if none for {@code videoId} is loading or fresh
     */
    public Observable<MediaItemFormatInfo> take(String videoId) {
        Observable<MediaItemFormatInfo> result = null;

        if (videoId != null && videoId.equals(mVideoId)) {
            if (isFresh()) {
                // already loaded: reuse it instead of fetching the formats again
                result = Observable.just(mFormatInfo);
            } else if (isLoading()) {
                // still loading: hand over the cached observable
                result = mPending;
                // keep cancel() from disposing the fetch that is handed over
                mAction = null;
            }
        }

        // This always runs, so any take empties the prefetcher, even one that returns null.
        cancel();

        return result;
    }

    public void cancel() {
        RxHelper.disposeActions(mAction);
        mAction = null;
        mPending = null;
        mVideoId = null;
        mFormatInfo = null;
        mLoadedAt = 0;
    }

    private boolean isLoading() {
        // Only true while the subscription is still active; after an error cancel has already
        // nulled it.
        return mPending != null && mFormatInfo == null && RxHelper.isAnyActionRunning(mAction);
    }

    private boolean isFresh() {
        // A result loaded at 10000 and checked at 125000 is 115000 old, so it is still fresh.
        return mFormatInfo != null && SystemClock.uptimeMillis() - mLoadedAt < MAX_AGE_MS;
    }
}
