/*
 * The player's tick for PlaybackHealth: while the engine means to play (playWhenReady, buffering or
 * ready) it takes one sample per PlaybackHealth.getTickMs from the engine (position, the video
 * decoder's counters), the silence detector and the attempt's stalls and played time. Each problem
 * kind the checker detects is recorded as a failure row with the decoder state and the load hold;
 * the start's frame figures go to VideoStarts, the sound's return to FormatAttempts. The decoder
 * counters also feed VideoDecoderState (reset when a video decoder is enabled, last figures when
 * it is disabled); buffering after playback is a stall of the attempt. LastState hears on each tick
 * whether the player plays, and of the player's end.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class PlaybackHealthSampler implements Player.Listener, AnalyticsListener, Runnable {
    private final Context mContext;
    private final ExoPlayer mPlayer;
    private final Handler mHandler;
    private final PlaybackHealth mHealth = new PlaybackHealth();
    private long mStartedAttempt = -1;
    private boolean mIsTicking;

    public PlaybackHealthSampler(Context context, ExoPlayer player) {
        mContext = context.getApplicationContext();
        mPlayer = player;
        mHandler = new Handler(player.getApplicationLooper());
        player.addListener(this);
        player.addAnalyticsListener(this);
    }

    public void release() {
        mHandler.removeCallbacks(this);
        mPlayer.removeListener(this);
        mPlayer.removeAnalyticsListener(this);
        LastState.onPlayer(mContext, false, false);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
            FormatAttempts.onBuffering();
            mHealth.onInterrupted(PlaybackHealth.RESUMED_BY_BUFFERING);
        }
        updateTicking();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!playWhenReady) {
            mHealth.onInterrupted(PlaybackHealth.RESUMED_BY_PAUSE);
        }
        updateTicking();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (!isPlaying) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (mStartedAttempt != FormatAttempts.getAttemptId()) {
            mStartedAttempt = FormatAttempts.getAttemptId();
            mHealth.onStarted(now);
        } else {
            mHealth.onResumed(now);
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            FormatAttempts.onSeek();
            mHealth.onSeek(SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
        VideoDecoderState.reset();
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
        VideoDecoderState.onSample(counters.queuedInputBufferCount, counters.renderedOutputBufferCount, isTunneling(), null);
    }

    private void updateTicking() {
        int state = mPlayer.getPlaybackState();
        boolean tick = mPlayer.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
        if (tick != mIsTicking) {
            mIsTicking = tick;
            mHandler.removeCallbacks(this);
            // the first tick of a run sets the baselines; a stopped run gets its last (paused) tick
            mHandler.post(this);
        }
    }

    @Override
    public void run() {
        PlaybackHealth.Sample sample = new PlaybackHealth.Sample();
        sample.attempt = FormatAttempts.getAttemptId();
        sample.videoId = FormatAttempts.getVideoId();
        sample.playedMs = FormatAttempts.getPlayedMs();
        sample.nowMs = SystemClock.elapsedRealtime();
        sample.positionMs = mPlayer.getCurrentPosition();
        sample.isPlaying = mPlayer.isPlaying();
        sample.hasVideo = mPlayer.getVideoFormat() != null;
        sample.isVideoRendered = FormatAttempts.isVideoRendered();
        DecoderCounters video = mPlayer.getVideoDecoderCounters();
        if (video != null) {
            video.ensureUpdated();
            sample.renderedFrames = video.renderedOutputBufferCount;
            sample.droppedFrames = video.droppedBufferCount;
            sample.droppedToKeyframes = video.droppedToKeyframeCount;
            sample.inputBuffers = video.queuedInputBufferCount;
            VideoDecoderState.onSample(sample.inputBuffers, sample.renderedFrames, isTunneling(), null);
        }
        sample.hasAudio = mPlayer.getAudioFormat() != null;
        sample.isMuted = mPlayer.getVolume() == 0;
        sample.soundBuffers = SilenceDetector.getSoundBuffers();
        sample.silentMs = SilenceDetector.getSilentMs();
        sample.stalls = FormatAttempts.getStalls();
        sample.stallMs = FormatAttempts.getStallMs();
        LastState.onPlayer(mContext, true, sample.isPlaying);

        for (String kind : mHealth.onSample(sample)) {
            PlayerFailure failure = PlayerFailure.create(mContext, kind).videoId(sample.videoId)
                    .playback(sample.positionMs, Math.max(0, mPlayer.getDuration()), sample.isVideoRendered);
            if (PlaybackHealth.KIND_STALLS.equals(kind)) {
                FormatAttempts.addStallDetails(failure, sample.positionMs);
            }
            VideoDecoderState.addDetails(failure);
            LoadHolds.addDetails(failure);
            failure.record();
        }
        PlaybackHealth.StartFrames frames = mHealth.takeStartFrames();
        if (frames != null) {
            VideoStarts.onFrames(frames);
        }
        long soundBackMs = mHealth.takeSoundBackMs();
        if (soundBackMs >= 0) {
            FormatAttempts.onSoundBack(soundBackMs);
        }
        if (mIsTicking) {
            mHandler.postDelayed(this, mHealth.getTickMs());
        }
    }

    private boolean isTunneling() {
        TrackSelector selector = mPlayer.getTrackSelector();
        return selector instanceof DefaultTrackSelector && ((DefaultTrackSelector) selector).getParameters().tunnelingEnabled;
    }
}
