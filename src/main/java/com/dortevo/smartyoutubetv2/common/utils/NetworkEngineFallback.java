/*
 * Keeps the id of the video that should use OkHttp in one static field, held in memory only; any
 * non-null id means the fallback is on.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import com.dortevo.sharedutils.helpers.Helpers;

/**
 * <p>
 * Per-video OkHttp fallback for the streaming source.
 * </p>
 * <p>
 * Once enabled for a video, the fallback stays on for that video and is cleared as soon as a
 * different video starts. The flag is held in memory only.
 * </p>
 */
public final class NetworkEngineFallback {
    private static volatile String sVideoId;

    private NetworkEngineFallback() {
    }

    public static void useOkHttpFor(String videoId) {
        sVideoId = videoId;
    }

    /**
     * Does not compare ids; it relies on onNewVideo clearing the field.
     */
    public static boolean isOkHttp() {
        return sVideoId != null;
    }

    /**
     * A new video id ends the previous video's fallback; the <em>same</em> video keeps the
     * OkHttp choice made for it.
     */
    public static void onNewVideo(String videoId) {
        String fallbackVideoId = sVideoId;
        // With fallback set for "a", onNewVideo("b") clears it, while onNewVideo("a") leaves it
        // on.
        if (fallbackVideoId != null && !Helpers.equals(fallbackVideoId, videoId)) {
            sVideoId = null;
        }
    }

    public static void resetForTesting() {
        sVideoId = null;
    }
}
