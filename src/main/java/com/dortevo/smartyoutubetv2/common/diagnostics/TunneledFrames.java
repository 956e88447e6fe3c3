/*
 * Carries three optional tunneled decoder timings and copies them, with a "tunneled" flag, into a
 * PlayerFailure. Fields are Long so that an unknown timing stays null.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

/**
 * Frame timing facts of a tunneled video decoder, attached to player failures.
 */
public final class TunneledFrames {
    public final Long shownBehindMs;

    public final Long shownAgoMs;

    public final Long queuedAheadMs;

    public TunneledFrames(Long shownBehindMs, Long shownAgoMs, Long queuedAheadMs) {
        this.shownBehindMs = shownBehindMs;
        this.shownAgoMs = shownAgoMs;
        this.queuedAheadMs = queuedAheadMs;
    }

    /** Writes the facts as player failure details. */
    void addTo(PlayerFailure failureEvent) {
        // The "tunneled" flag is written even when all three timings are null.
        failureEvent
                .detail("tunneled", true)
                .detail("tunneledShownBehindMs", shownBehindMs)
                .detail("tunneledShownAgoMs", shownAgoMs)
                .detail("tunneledQueuedAheadMs", queuedAheadMs);
    }
}
