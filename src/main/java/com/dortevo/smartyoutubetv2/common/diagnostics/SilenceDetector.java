/*
 * Taps decoded PCM through a TeeAudioProcessor and tracks how long the current run of near-silent
 * audio has lasted. flush receives the format and restarts the run. handleBuffer judges each
 * buffer as a whole, adding its frames to the run or resetting the run and counting a sound
 * buffer. One shared instance backs every processor from createProcessor, and the static getters
 * read its volatile fields.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Measures the current run of silence reaching the audio output.
 */
public final class SilenceDetector implements TeeAudioProcessor.AudioBufferSink {
    private SilenceDetector() { }

    // samples up to +-2 (of max 32767) count as silent.
    private static final int MAX_SILENT_16BIT = 2;
    // float samples up to +-(2 / 32767) count as silent.
    private static final float MAX_SILENT_FLOAT = 6.103702e-05f;

    /**
     * Every processor from createProcessor feeds this one sink, so all of them update the same
     * counters.
     */
    private static final SilenceDetector sInstance = new SilenceDetector();

    private volatile int mSampleRateHz;
    private volatile int mChannelCount;
    private volatile int mEncoding = C.ENCODING_INVALID;
    private volatile long mSilentFrames;
    private volatile long mSoundBuffers;

    public static AudioProcessor createProcessor() {
        return new TeeAudioProcessor(sInstance);
    }

    // length of the current silent run in ms (0 if none)
    public static long getSilentMs() {
        int sampleRateHz = sInstance.mSampleRateHz;
        if (sampleRateHz <= 0) {
            return 0;
        }
        // Counts frames rather than samples, so the channel count drops out; 48000 silent frames
        // at 48000 Hz give 1000 ms.
        return sInstance.mSilentFrames * 1000 / sampleRateHz;
    }

    // count of buffers with sound at the output
    public static long getSoundBuffers() {
        return sInstance.mSoundBuffers;
    }

    @Override
    public void flush(int sampleRateHz, int channelCount, int encoding) {
        mSampleRateHz = sampleRateHz;
        mChannelCount = channelCount;
        mEncoding = encoding;
        // mSoundBuffers is kept across flushes, so it keeps counting through format changes.
        mSilentFrames = 0;
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        int channelCount = mChannelCount;
        if (channelCount <= 0) {
            return;
        }
        // near-zero samples count as silent, not just zeroes
        boolean isSilent;
        int frames;
        // order sets the byte order on the given buffer itself, and the sample reads below rely on
        // it.
        ByteBuffer data = buffer.order(ByteOrder.nativeOrder());
        if (mEncoding == C.ENCODING_PCM_16BIT) {
            // A buffer is silent only if every sample is within the threshold; one loud sample
            // makes the whole buffer sound.
            isSilent = isSilent16Bit(data);
            // A frame holds one sample per channel, so 4096 bytes of 16-bit stereo give 1024
            // frames.
            frames = data.remaining() / (2 * channelCount);
        } else if (mEncoding == C.ENCODING_PCM_FLOAT) {
            isSilent = isSilentFloat(data);
            frames = data.remaining() / (4 * channelCount);
        } else {
            // avoid keeping a stale run for an unrecognized format
            mSilentFrames = 0;
            return;
        }
        if (isSilent) {
            mSilentFrames += frames;
        } else {
            mSilentFrames = 0;
            mSoundBuffers++;
        }
    }

    // absolute reads leave the buffer position untouched; a trailing partial sample is ignored
    private static boolean isSilent16Bit(ByteBuffer buffer) {
        for (int i = buffer.position(); i + 1 < buffer.limit(); i += 2) {
            short value = buffer.getShort(i);
            if (value > MAX_SILENT_16BIT || value < -MAX_SILENT_16BIT) {
                return false;
            }
        }
        return true;
    }
    private static boolean isSilentFloat(ByteBuffer buffer) {
        for (int i = buffer.position(); i + 3 < buffer.limit(); i += 4) {
            float value = buffer.getFloat(i);
            if (value > MAX_SILENT_FLOAT || value < -MAX_SILENT_FLOAT) {
                return false;
            }
        }
        return true;
    }
}
