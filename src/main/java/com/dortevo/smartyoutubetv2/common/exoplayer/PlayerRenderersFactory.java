/*
 * The renderers of the player screen's engine: the stock video and audio renderers reporting their readiness
 * (video decoders that dropped frames lately tried last; a long pacing from a keyframe resumes at the keyframe),
 * the audio sink counting its AudioTracks and retrying their creation, the silence detector in its processor
 * chain, and the text renderer of SentenceSubtitles (its cues placed by StyledCaptionOutput).
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.common.exoplayer.other.FrameDropCodecs;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SentenceSubtitles;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.StyledCaptionOutput;
import com.dortevo.smartyoutubetv2.common.diagnostics.SilenceDetector;
import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ReadinessReportingRenderers;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.CountingAudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.ArrayList;
import java.util.List;

public class PlayerRenderersFactory extends com.google.android.exoplayer2.DefaultRenderersFactory {
    private final SentenceSubtitles mSentenceSubtitles;
    private ExoPlayer mPlayer;

    public PlayerRenderersFactory(Context context) {
        super(context);
        mSentenceSubtitles = new SentenceSubtitles(context);
    }

    public SentenceSubtitles getSentenceSubtitles() {
        return mSentenceSubtitles;
    }

    /** The engine of these renderers: a keyframe resume seeks it. */
    public void setPlayer(ExoPlayer player) {
        mPlayer = player;
    }

    /** The video renderer found pacing up to the position not worth its time: play from the keyframe before it. */
    private void resumeAtKeyframe(long distanceMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() - distanceMs));
        }
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector,
                                       boolean enableDecoderFallback, Handler eventHandler,
                                       VideoRendererEventListener eventListener, long allowedJoiningTimeMs,
                                       ArrayList<Renderer> out) {
        // decoders that dropped frames here lately come after the others
        MediaCodecSelector ordered = (mimeType, secure, tunneling) -> {
            List<MediaCodecInfo> infos = new ArrayList<>(selector.getDecoderInfos(mimeType, secure, tunneling));
            infos.sort((a, b) -> Boolean.compare(FrameDropCodecs.hasDropped(context, a.name), FrameDropCodecs.hasDropped(context, b.name)));
            return infos;
        };
        out.add(new ReadinessReportingRenderers.Video(context, getCodecAdapterFactory(), ordered, allowedJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
                this::resumeAtKeyframe));
    }

    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector,
                                       boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler,
                                       AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        out.add(new ReadinessReportingRenderers.Audio(context, getCodecAdapterFactory(), selector, enableDecoderFallback,
                eventHandler, eventListener, audioSink));
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams,
                                       boolean enableOffload) {
        return new CountingAudioSink(new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(new AudioProcessor[] {SilenceDetector.createProcessor()})
                .build());
    }

    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode,
                                      ArrayList<Renderer> out) {
        out.add(mSentenceSubtitles.createRenderer(new StyledCaptionOutput(output, CaptionStylesData.instance(context)), outputLooper));
    }
}
