/*
 * Estimates how long pacing through the frames before a resume position would still take, as
 * remaining frames times a per-frame cost, and reports whether that reaches MIN_SAVED_MS.
 * isWorthIt is the public entry and getRemainingMs does the arithmetic.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

/**
 * Estimates how long pacing the frames up to a resume position would take, and whether that time
 * is large enough to be worth saving.
 */
public final class KeyframeResume {
    // Default per-frame paced cost.
    static final float FRAME_MS = 6f;
    static final float LARGE_FRAME_MS = 9f;
    private static final int LARGE_FRAME_HEIGHT = 1_080;
    static final long MIN_PACED_MS = 20;
    static final int MIN_PACED_FRAMES = 5;
    static final long MIN_SAVED_MS = 500;
    private static final float DEFAULT_FRAME_RATE = 30f;

    private KeyframeResume() {
    }

    /**
     * Absolute floor only: true when the estimated remaining pacing time is at least
     * {@link #MIN_SAVED_MS}.
     */
    public static boolean isWorthIt(long positionMs, float frameRateFps,
                             int frameHeight, int pacedFrames, long pacedMs) {
        return getRemainingMs(
                positionMs, frameRateFps, frameHeight, pacedFrames, pacedMs) >= MIN_SAVED_MS;
    }

    static long getRemainingMs(long positionMs, float frameRateFps,
                               int frameHeight, int pacedFrames, long pacedMs) {
        // A rate of zero or below, or NaN, falls back to 30 fps.
        float fps = frameRateFps > 0 ? frameRateFps : DEFAULT_FRAME_RATE;
        float total = positionMs * fps / 1000f;
        float remaining = Math.max(0f, total - pacedFrames);
        float msPerFrame;
        // Measured cost is used only after enough frames and time. Example: 10000 ms at 30 fps
        // gives 300 frames; with 10 paced frames in 80 ms, that is 290 × 8 = 2320 ms, which is
        // worth it. With only 3 paced frames, height 1080 uses 6 ms per frame and 2160 uses 9 ms.
        if (pacedFrames >= MIN_PACED_FRAMES && pacedMs >= MIN_PACED_MS) {
            msPerFrame = (float) pacedMs / pacedFrames;
        } else {
            msPerFrame = frameHeight > LARGE_FRAME_HEIGHT ? LARGE_FRAME_MS : FRAME_MS;
        }
        return Math.round(remaining * msPerFrame);
    }
}
