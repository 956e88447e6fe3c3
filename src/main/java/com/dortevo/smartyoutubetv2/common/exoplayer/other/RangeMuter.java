/*
 * Mutes and unmutes through a Listener as playback enters and leaves ranges. Each range gets two
 * player messages, at its start and at its end, and they are delivered to handleMessage on the
 * main looper. setRanges and setPlayer cancel and replace all pending messages. onSeek rebuilds
 * the state from the current position, since a seek can jump into or out of a range without
 * passing a message position.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutes the player during censored ranges and unmutes it afterwards.
 * <p>
 * Backed by paired {@link PlayerMessage}s at each range's start/end.
 */
public class RangeMuter implements PlayerMessage.Target {
    private static final int MSG_MUTE = 1;
    private static final int MSG_UNMUTE = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PlayerMessage> mMessages = new ArrayList<>();
    private final Listener mListener;
    private SimpleExoPlayer mPlayer;
    private List<CensoredWords.Range> mRanges;
    private boolean mIsMuted;

    public RangeMuter(Listener listener) {
        mListener = listener;
    }

    public void setPlayer(SimpleExoPlayer player) {
        // reset runs while the old player is still set, so its messages are cancelled before
        // mPlayer is replaced, and any active mute is reported as unmuted.
        reset();
        mPlayer = player;
    }

    public void setRanges(List<CensoredWords.Range> ranges) {
        cancelMessages();
        mRanges = ranges;
        if (mPlayer != null && ranges != null) {
            for (CensoredWords.Range range : ranges) {
                mMessages.add(send(MSG_MUTE, range.startMs));
                mMessages.add(send(MSG_UNMUTE, range.endMs));
            }
        }
        // Applies the right state at once, in case playback is already inside a range or has just
        // left one.
        onSeek();
    }

    /** Re-evaluates the mute state after a seek. */
    public void onSeek() {
        SimpleExoPlayer player = mPlayer;
        setMuted(player != null && isInRange(player.getCurrentPosition()));
    }

    public void reset() {
        setRanges(null);
    }

    @Override
    public void handleMessage(int what, Object obj) {
        // Any message type other than MSG_MUTE unmutes.
        setMuted(what == MSG_MUTE);
    }

    private PlayerMessage send(int what, long positionMs) {
        return mPlayer.createMessage(this)
                        .setType(what)
                        .setPosition(positionMs)
                        .setHandler(mHandler)
                        .setDeleteAfterDelivery(false)
                        .send();
    }

    private void cancelMessages() {
        for (PlayerMessage message : mMessages) {
            message.cancel();
        }
        mMessages.clear();
    }

    private boolean isInRange(long posMs) {
        List<CensoredWords.Range> ranges = mRanges;
        if (ranges == null) {
            return false;
        }
        for (CensoredWords.Range range : ranges) {
            if (range.contains(posMs)) {
                return true;
            }
        }
        return false;
    }

    private void setMuted(boolean muted) {
        // The listener hears only real transitions; mIsMuted starts false, so an initial unmute is
        // not reported.
        if (mIsMuted == muted) {
            return;
        }
        mIsMuted = muted;
        mListener.onMuteChanged(muted);
    }

    public interface Listener {
        void onMuteChanged(boolean isMuted);
    }
}
