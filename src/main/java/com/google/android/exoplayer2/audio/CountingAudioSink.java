package com.google.android.exoplayer2.audio;

import android.os.SystemClock;

import com.google.android.exoplayer2.util.Log;

import java.nio.ByteBuffer;

/**
 * The player's audio sink: counts its AudioTracks (AudioTrackCounts: built, refused, failed, released) and
 * retries a failed AudioTrack creation for a while (AudioTrackInitRetry) before the failure reaches the player.
 * 2.19.1's DefaultAudioSink creates its AudioTrack inside handleBuffer and releases it on flush and reset. Each new
 * track starts CLOCK_INFO afresh.
 */
public final class CountingAudioSink extends ForwardingAudioSink {
    static final long RETRY_DURATION_MS = 2_000;
    static final long RETRY_INTERVAL_MS = 200;
    /**
     * The audio clock of the AudioTrack playing (one player plays at a time): its playhead since the track opened, and
     * the spurious timestamps and bad latencies that 2.19.1's sink tells of only through its log.
     */
    public static final AudioClockInfo CLOCK_INFO = new AudioClockInfo();
    private final AudioTrackInitRetry mInitRetry = new AudioTrackInitRetry(RETRY_DURATION_MS, RETRY_INTERVAL_MS);
    private boolean mIsTrackOpen;
    private long mTrackStartUs;

    static {
        Log.setLogger(new ClockLogger());
    }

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
            mTrackStartUs = getCurrentPositionUs(false);
            if (mTrackStartUs != CURRENT_POSITION_NOT_SET) {
                mIsTrackOpen = true;
                CLOCK_INFO.reset();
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

    /** The player reads the audio clock here: the playhead is kept as polled. */
    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        long positionUs = super.getCurrentPositionUs(sourceEnded);
        if (mIsTrackOpen && positionUs != CURRENT_POSITION_NOT_SET) {
            CLOCK_INFO.playheadMs = (positionUs - mTrackStartUs) / 1000;
        }
        return positionUs;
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

    /** Counts the clock troubles the sink logs, and logs everything as before. */
    private static final class ClockLogger implements Log.Logger {
        @Override
        public void d(String tag, String message) {
            Log.Logger.DEFAULT.d(tag, message);
        }

        @Override
        public void i(String tag, String message) {
            Log.Logger.DEFAULT.i(tag, message);
        }

        @Override
        public void w(String tag, String message) {
            if (message.startsWith("Spurious audio timestamp (frame position mismatch)")) {
                CLOCK_INFO.framesMismatches++;
                CLOCK_INFO.totalFramesMismatches++;
            } else if (message.startsWith("Spurious audio timestamp (system clock mismatch)")) {
                CLOCK_INFO.clockMismatches++;
                CLOCK_INFO.totalClockMismatches++;
            } else if (message.startsWith("Ignoring impossibly large audio latency")) {
                CLOCK_INFO.badLatencies++;
            }
            Log.Logger.DEFAULT.w(tag, message);
        }

        @Override
        public void e(String tag, String message) {
            Log.Logger.DEFAULT.e(tag, message);
        }
    }
}
