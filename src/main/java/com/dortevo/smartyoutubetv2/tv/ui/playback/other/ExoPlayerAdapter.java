package com.dortevo.smartyoutubetv2.tv.ui.playback.other;

import android.os.Handler;
import android.os.Looper;

import androidx.leanback.media.PlayerAdapter;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

/**
 * Leanback's player adapter over the ExoPlayer engine: the glue's play/pause/seek reach the engine, and the
 * engine's state, position and duration reach the glue (position every {@link #UPDATE_PERIOD_MS} while asked).
 * next/previous go to the listener given by the screen.
 */
public class ExoPlayerAdapter extends PlayerAdapter implements Player.Listener {
    static final long UPDATE_PERIOD_MS = 500;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateProgress = this::updateProgress;
    private final Runnable mOnNext;
    private final Runnable mOnPrevious;
    private ExoPlayer mPlayer;

    public ExoPlayerAdapter(Runnable onNext, Runnable onPrevious) {
        mOnNext = onNext;
        mOnPrevious = onPrevious;
    }

    public void setPlayer(ExoPlayer player) {
        if (mPlayer != null) {
            mPlayer.removeListener(this);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(this);
        }
        getCallback().onPreparedStateChanged(this);
        getCallback().onPlayStateChanged(this);
        getCallback().onDurationChanged(this);
    }

    @Override
    public void play() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void next() {
        mOnNext.run();
    }

    @Override
    public void previous() {
        mOnPrevious.run();
    }

    @Override
    public void seekTo(long positionInMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionInMs);
        }
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        mHandler.removeCallbacks(mUpdateProgress);
        if (enabled) {
            mHandler.postDelayed(mUpdateProgress, UPDATE_PERIOD_MS);
        }
    }

    private void updateProgress() {
        getCallback().onCurrentPositionChanged(this);
        getCallback().onBufferedPositionChanged(this);
        mHandler.postDelayed(mUpdateProgress, UPDATE_PERIOD_MS);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() != Player.STATE_ENDED;
    }

    @Override
    public long getDuration() {
        long duration = mPlayer != null ? mPlayer.getDuration() : C.TIME_UNSET;
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : -1;
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer != null ? mPlayer.getBufferedPosition() : -1;
    }

    @Override
    public boolean isPrepared() {
        return mPlayer != null && mPlayer.getPlaybackState() != Player.STATE_IDLE;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        getCallback().onPreparedStateChanged(this);
        getCallback().onDurationChanged(this);
        getCallback().onPlayStateChanged(this);
        getCallback().onBufferingStateChanged(this, mPlayer.isLoading() && state == Player.STATE_BUFFERING);
        if (state == Player.STATE_ENDED) {
            getCallback().onPlayCompleted(this);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        getCallback().onPlayStateChanged(this);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        getCallback().onBufferingStateChanged(this, isLoading && mPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        getCallback().onCurrentPositionChanged(this);
    }

    @Override
    public void onDetachedFromHost() {
        setProgressUpdatingEnabled(false);
        setPlayer(null);
    }
}
