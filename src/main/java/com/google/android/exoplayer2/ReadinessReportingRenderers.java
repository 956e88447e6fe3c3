package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * The stock video and audio renderers, reporting each ready state the player reads to RendererReadiness (2.19.1's
 * player core doesn't).
 */
public final class ReadinessReportingRenderers {
    private ReadinessReportingRenderers() {
    }

    public static final class Video extends MediaCodecVideoRenderer {
        public Video(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector selector,
                     long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler,
                     VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
            super(context, codecAdapterFactory, selector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler,
                    eventListener, maxDroppedFramesToNotify);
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
