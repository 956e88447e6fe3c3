/*
 * Static helpers telling how far playback may trail the live edge: a buffer, 0 ms when isShort
 * else 15 000 ms, plus a 5 000 ms margin.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

public final class LiveEdge {
    private static final long BEHIND_MARGIN_MS = 5_000;
    private static final long SHORT_LIVE_BUFFER_MS = 0;
    private static final long LIVE_BUFFER_MS = 15_000;
    private static final long OFFICIAL_LIVE_BUFFER_MS = 15_000;

    private LiveEdge() {
    }

    public static long getThresholdMs(boolean isShort) {
        return getBufferMs(isShort) + BEHIND_MARGIN_MS;
    }

    /**
     * Example: when not short, a gap above 20 000 ms counts as behind.
     */
    public static boolean isBehind(long liveEdgeMs, long positionMs, boolean isShort) {
        return liveEdgeMs - positionMs > getThresholdMs(isShort);
    }

    public static long getBufferMs(boolean isShort) {
        return isShort ? SHORT_LIVE_BUFFER_MS : LIVE_BUFFER_MS;
    }
}
