/*
 * Holds the latest video decoder counters given to onSample and adds them to a PlayerFailure on
 * request. reset returns to the unsampled state, after which addDetails writes nothing until the
 * next sample arrives.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

/**
 * Holds the last sampled video decoder facts to attach them to player failures.
 */
public final class VideoDecoderState {
    private VideoDecoderState() {}

    private static boolean sIsSampled;
    /**
     * -1 means unknown; addDetails turns negative counts into null details.
     */
    private static long sInputBuffers = -1;
    private static long sRenderedFrames = -1;
    private static boolean sIsTunneling;
    // last sampled tunneled frame facts, may be null
    private static TunneledFrames sTunneledFrames;

    public static void onSample(long inputBuffers, long renderedFrames, boolean isTunneling,
            TunneledFrames tunneledFrames) {
        sIsSampled = true;
        sInputBuffers = inputBuffers;
        sRenderedFrames = renderedFrames;
        sIsTunneling = isTunneling;
        sTunneledFrames = tunneledFrames;
    }

    public static void reset() {
        sIsSampled = false;
        sInputBuffers = -1;
        sRenderedFrames = -1;
        sIsTunneling = false;
        sTunneledFrames = null;
    }

    public static boolean isTunneling() {
        return sIsTunneling;
    }

    // Attaches the state to player failures as details
    // (only if sampled since the last reset()).
    public static void addDetails(PlayerFailure failureEvent) {
        if (!sIsSampled) {
            return;
        }
        failureEvent
                .detail("videoInputBuffers", sInputBuffers >= 0 ? sInputBuffers : null)
                .detail("videoRenderedFrames", sRenderedFrames >= 0 ? sRenderedFrames : null);
        addTunnelingDetails(failureEvent);
    }

    // Attaches the last sampled tunneled frame facts while tunneling.
    public static void addTunnelingDetails(PlayerFailure failureEvent) {
        TunneledFrames tunneledFrames = sTunneledFrames;
        // Both conditions must hold: if a sample has tunneling off, its TunneledFrames are kept
        // but not written.
        if (sIsTunneling && tunneledFrames != null) {
            tunneledFrames.addTo(failureEvent);
        }
    }
}
