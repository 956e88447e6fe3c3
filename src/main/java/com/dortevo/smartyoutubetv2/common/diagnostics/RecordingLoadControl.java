/*
 * The player's load control: the engine's default one, whose decisions to go on loading or not
 * and whose preparations LoadHolds records.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import com.google.android.exoplayer2.DefaultLoadControl;

public final class RecordingLoadControl extends DefaultLoadControl {
    @Override
    public void onPrepared() {
        super.onPrepared();
        LoadHolds.onPrepared();
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        boolean continueLoading = super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
        LoadHolds.onDecision(continueLoading, bufferedDurationUs, getAllocator().getTotalBytesAllocated());
        return continueLoading;
    }
}
