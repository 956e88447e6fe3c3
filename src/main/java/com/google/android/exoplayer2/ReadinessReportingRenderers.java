package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.dortevo.smartyoutubetv2.common.exoplayer.other.KeyframeResume;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.function.LongConsumer;

/**
 * The stock video and audio renderers, reporting each ready state the player reads to RendererReadiness (2.19.1's
 * player core doesn't).
 */
public final class ReadinessReportingRenderers {
    private ReadinessReportingRenderers() {
    }

    /**
     * The video renderer also paces the frames from a keyframe up to the position it resumes at (2.19.1's decode-only
     * frames); once KeyframeResume finds that pacing worth saving, keyframeResume hears (on the event handler's
     * thread) how far before the position the keyframe lies, once per resume.
     */
    public static final class Video extends MediaCodecVideoRenderer {
        private final Handler mEventHandler;
        private final LongConsumer mKeyframeResume;
        private long mResumeUs;
        private long mKeyframeUs;
        private int mPacedFrames;
        private long mPacingStartMs;
        private boolean mIsResumeAsked;

        public Video(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector selector,
                     long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler,
                     VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, LongConsumer keyframeResume) {
            super(context, codecAdapterFactory, selector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler,
                    eventListener, maxDroppedFramesToNotify);
            mEventHandler = eventHandler;
            mKeyframeResume = keyframeResume;
        }

        @Override
        protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
            super.onPositionReset(positionUs, joining);
            mResumeUs = positionUs;
            mPacedFrames = 0;
            mIsResumeAsked = false;
        }

        @Override
        protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
                                              ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount,
                                              long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer,
                                              boolean isLastBuffer, Format format) throws ExoPlaybackException {
            if (isDecodeOnlyBuffer && !isLastBuffer && !mIsResumeAsked) {
                long nowMs = SystemClock.elapsedRealtime();
                if (mPacedFrames++ == 0) {
                    mKeyframeUs = bufferPresentationTimeUs;
                    mPacingStartMs = nowMs;
                }
                long distanceMs = (mResumeUs - mKeyframeUs) / 1000;
                if (KeyframeResume.isWorthIt(distanceMs, format.frameRate, format.height, mPacedFrames, nowMs - mPacingStartMs)) {
                    mIsResumeAsked = true;
                    mEventHandler.post(() -> mKeyframeResume.accept(distanceMs));
                }
            }
            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags,
                    sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
        }

        @Override
        public boolean isReady() {
            boolean isReady = super.isReady();
            RendererReadiness.onReadiness(this, isReady);
            return isReady;
        }
    }

    public static final class Audio extends MediaCodecAudioRenderer {
        public Audio(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector selector,
                     boolean enableDecoderFallback, Handler eventHandler, AudioRendererEventListener eventListener,
                     AudioSink audioSink) {
            super(context, codecAdapterFactory, selector, enableDecoderFallback, eventHandler, eventListener, audioSink);
        }

        @Override
        public boolean isReady() {
            boolean isReady = super.isReady();
            RendererReadiness.onReadiness(this, isReady);
            return isReady;
        }
    }
}
