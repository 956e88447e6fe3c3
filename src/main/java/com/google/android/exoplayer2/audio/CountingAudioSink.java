package com.google.android.exoplayer2.audio;

import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * The player's audio sink: counts its AudioTracks (AudioTrackCounts: built, refused, failed, released) and
 * retries a failed AudioTrack creation for a while (AudioTrackInitRetry) before the failure reaches the player.
 * 2.19.1's DefaultAudioSink creates its AudioTrack inside handleBuffer and releases it on flush and reset.
 */
public final class CountingAudioSink extends ForwardingAudioSink {
    static final long RETRY_DURATION_MS = 2_000;
    static final long RETRY_INTERVAL_MS = 200;
    private final AudioTrackInitRetry mInitRetry = new AudioTrackInitRetry(RETRY_DURATION_MS, RETRY_INTERVAL_MS);
    private boolean mIsTrackOpen;

    public CountingAudioSink(AudioSink sink) {
        super(sink);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException {
        if (mIsTrackOpen) {
            return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (!mInitRetry.isAttemptDue(nowMs)) {
            return false;
        }
        try {
            boolean handled = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
            if (getCurrentPositionUs(false) != CURRENT_POSITION_NOT_SET) {
                mIsTrackOpen = true;
                mInitRetry.reset();
                AudioTrackCounts.onBuilt();
            }
            return handled;
        } catch (InitializationException e) {
            if (e.isRecoverable) {
                AudioTrackCounts.onRefused();
            } else {
                AudioTrackCounts.onFailed();
            }
            mInitRetry.onFailure(e, nowMs);
            return false;
        }
    }

    @Override
    public void flush() {
        releaseTrack();
        super.flush();
    }

    @Override
    public void reset() {
        releaseTrack();
        super.reset();
    }

    private void releaseTrack() {
        if (mIsTrackOpen) {
            mIsTrackOpen = false;
            AudioTrackCounts.onReleaseStarted();
            AudioTrackCounts.onReleased();
        }
    }
}
