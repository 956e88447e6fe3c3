/*
 * A small player inside a card (the focused card's preview): loads the video's formats from the
 * service, plays the best progressive format within the chosen quality, muted if asked, and is
 * released by finish.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import io.reactivex.disposables.Disposable;

public class EmbedPlayerView extends FrameLayout {
    private static final String TAG = EmbedPlayerView.class.getSimpleName();
    /** Highest video height for quality 0, 1, 2; above that any height. */
    private static final int[] MAX_HEIGHTS = {144, 360, 720};
    private final TextureView mSurface;
    private ExoPlayer mPlayer;
    private Disposable mAction;
    private String mVideoId;
    private int mQuality = Integer.MAX_VALUE;
    private boolean mMute;

    public EmbedPlayerView(Context context) {
        super(context);
        mSurface = new TextureView(context);
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    /** Without controller the preview takes no keys: focus stays on the card. */
    public void setUseController(boolean useController) {
        setFocusable(useController);
    }

    public void setMute(boolean mute) {
        mMute = mute;
        if (mPlayer != null) {
            mPlayer.setVolume(mute ? 0 : 1);
        }
    }

    public void openVideo(Video video) {
        if (video == null || video.videoId == null || video.videoId.equals(mVideoId)) {
            return;
        }

        mVideoId = video.videoId;
        RxHelper.disposeActions(mAction);
        mAction = RxHelper.execute(MediaServiceManager.getFormatInfoObserve(video.videoId), this::play,
                error -> Log.e(TAG, "Preview of %s failed: %s", video.videoId, error.getMessage()));
    }

    public void finish() {
        RxHelper.disposeActions(mAction);
        mAction = null;
        mVideoId = null;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void play(MediaItemFormatInfo formatInfo) {
        MediaFormat format = pickFormat(formatInfo);

        if (format == null || !formatInfo.getVideoId().equals(mVideoId)) {
            return;
        }

        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(getContext()).build();
            mPlayer.setVideoTextureView(mSurface);
            mPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        }

        mPlayer.setVolume(mMute ? 0 : 1);
        mPlayer.setMediaItem(MediaItem.fromUri(format.getUrl()));
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
    }

    /** The highest progressive format within the quality's height. */
    private MediaFormat pickFormat(MediaItemFormatInfo formatInfo) {
        int maxHeight = mQuality >= 0 && mQuality < MAX_HEIGHTS.length ? MAX_HEIGHTS[mQuality] : Integer.MAX_VALUE;
        MediaFormat best = null;
        MediaFormat lowest = null;

        if (formatInfo.getUrlFormats() == null) {
            return null;
        }

        for (MediaFormat format : formatInfo.getUrlFormats()) {
            if (format.getUrl() == null) {
                continue;
            }
            if (lowest == null || format.getHeight() < lowest.getHeight()) {
                lowest = format;
            }
            if (format.getHeight() <= maxHeight && (best == null || format.getHeight() > best.getHeight())) {
                best = format;
            }
        }

        return best != null ? best : lowest;
    }
}
