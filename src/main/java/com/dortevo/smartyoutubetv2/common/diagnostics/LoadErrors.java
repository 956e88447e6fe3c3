/*
 * Records the most recent media loading errors in a small in-memory ring, each with its time span,
 * a short description of what was being loaded and why it failed, and whether it counts as a
 * connection error. onPrepare marks the time a video started, which bounds
 * hasConnectionErrorWithin together with a sliding window. take converts the errors that ended in
 * a time range into video start stages. All access to the shared static state is synchronized on
 * the class.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.dortevo.googlecommon.common.helpers.ConnectionErrors;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the last loading errors in memory, to attach them to the video start diagnostics as hints
 * of network problems.
 */
public final class LoadErrors {
    /**
     * At most this many errors are kept; the oldest is dropped first.
     */
    static final int MAX_ERRORS = 8;
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    private static final ArrayDeque<LoadError> sErrors = new ArrayDeque<>();
    /**
     * -1 until the first prepare, so before that only the window in hasConnectionErrorWithin
     * limits which errors count.
     */
    private static long sPreparedMs = -1;
    // To know whether the video has been changed since the previous prepare, see onPrepare(String).
    private static String sVideoId;

    private LoadErrors() {
    }

    /**
     * startMs and endMs are compared with sClock in hasConnectionErrorWithin and with the
     * requested range in take, so they need to use the same time base.
     */
    public static synchronized void onLoadError(long startMs, long endMs, int dataType, int trackType,
            IOException e) {
        sErrors.addLast(new LoadError(startMs, endMs, describeLoad(dataType, trackType), describeError(e),
                isConnectionError(e)));
        // Example: when the ninth error arrives the size becomes 9, and the first one recorded is
        // removed, keeping eight.
        if (sErrors.size() > MAX_ERRORS) {
            sErrors.removeFirst();
        }
    }

    /**
     * Called when a source is prepared.
     *
     * A new video restarts the time from which connection errors count in hasConnectionErrorWithin;
     * repeated preparations of the same video don't.
     *
     * @param videoId video being played. If null, each call is considered the start of another video.
     */
    public static synchronized void onPrepare(String videoId) {
        // Example: "a", "a", "b" restarts the time on the first and third calls; null restarts it
        // on every call.
        if (videoId == null || !videoId.equals(sVideoId)) {
            sPreparedMs = sClock.now();
        }
        sVideoId = videoId;
    }

    /**
     * @see #onPrepare(String)
     */
    public static synchronized void onPrepare() {
        onPrepare(null);
    }

    /**
     * @return whether there's a connection error within the last {@code window} ms, since the
     * current video was prepared
     */
    public static synchronized boolean hasConnectionErrorWithin(long window) {
        // Example: now 10000, window 5000, prepared at 7000 gives start 7000, so a connection
        // error ending at 6000 no longer counts.
        long start = Math.max(sClock.now() - window, sPreparedMs);
        for (LoadError error : sErrors) {
            if (error.isConnection && error.endMs >= start) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the recorded load errors that ended between {@code fromMs} and {@code toMs}
     */
    static synchronized List<VideoStart.Stage> take(long fromMs, long toMs) {
        List<VideoStart.Stage> errors = new ArrayList<>();
        for (LoadError error : sErrors) {
            // Both ends are inclusive and only the end time is checked, so an error that started
            // before fromMs is still taken if it ended inside the range.
            if (error.endMs >= fromMs && error.endMs <= toMs) {
                // Without a load description the error text is used alone.
                String description = error.load != null ?
                        error.load + ", " + error.error : error.error;
                // Clip the start to the requested range.
                long displayedStartMs = Math.max(error.startMs, fromMs);
                errors.add(new VideoStart.Stage("load error", description, 1, displayedStartMs, error.endMs));
            }
        }
        return errors;
    }

    public static boolean isConnectionError(Throwable e) {
        return ConnectionErrors.isConnectionError(e);
    }

    /**
     * A short cause of the loading error: the HTTP response code, a description from ConnectionErrors,
     * or the class name of the last error in the cause chain.
     */
    static String describeError(Throwable e) {
        // Walk the cause chain down to its end, stopping at an HTTP response code.
        Throwable last = e;
        // A cause seen before ends the walk, so a chain that loops back stops.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = e; cause != null && seen.add(cause); cause = cause.getCause()) {
            last = cause;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return "response code " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            }
        }
        // ConnectionErrors is asked about the top-level exception, and only when no response code
        // was found in the chain.
        String connectionError = ConnectionErrors.describe(e);
        return connectionError != null ? connectionError : last.getClass().getSimpleName();
    }

    /**
     * @return something like "audio chunk", "video init chunk", "manifest", or null if there's no decent description
     */
    private static String describeLoad(int dataType, int trackType) {
        String load;
        switch (dataType) {
            case com.google.android.exoplayer2.C.DATA_TYPE_MANIFEST: return "manifest";
            case com.google.android.exoplayer2.C.DATA_TYPE_MEDIA: load = "chunk"; break;
            case com.google.android.exoplayer2.C.DATA_TYPE_MEDIA_INITIALIZATION: load = "init chunk"; break;
            default: return null;
        }
        String track = null;
        switch (trackType) {
            case com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO: track = "audio"; break;
            case com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO: track = "video"; break;
            case com.google.android.exoplayer2.C.TRACK_TYPE_TEXT: track = "subtitle"; break;
        }
        // Example: a media chunk with an unlisted track type is described as just "chunk".
        return track != null ? track + " " + load : load;
    }

    // For tests: clears the recorded state and restores the default clock.
    public static void resetForTesting() {
        resetForTesting(null);
    }
    
    static synchronized void resetForTesting(VideoStarts.Clock clock) {
        sErrors.clear();
        sPreparedMs = -1;
        sVideoId = null;
        sClock = clock != null ? clock : SystemClock::elapsedRealtime;
    }

    private static final class LoadError {
        final long startMs;
        final long endMs;
        final String load;
        final String error;
        final boolean isConnection;

        LoadError(long startMs, long endMs, String load, String error, boolean isConnection) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.load = load;
            this.error = error;
            this.isConnection = isConnection;
        }
    }
}
