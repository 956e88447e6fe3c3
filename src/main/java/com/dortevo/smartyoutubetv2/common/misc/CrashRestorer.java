/*
 * Brings a screen back where it was after the process was killed in the background (or the screen
 * was recreated): the selected section or shelf, the focused card, and the player if a video was
 * playing.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;
import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

public class CrashRestorer {
    private static final String KEY_HEADER_INDEX = "crash_header_index";
    private static final String KEY_VIDEO_ID = "crash_video_id";
    private static final String KEY_PLAYLIST_ID = "crash_playlist_id";
    private static final String KEY_CHANNEL_ID = "crash_channel_id";
    private static final String KEY_TITLE = "crash_title";
    private static final String KEY_PLAYING = "crash_playing";
    private final Context mContext;
    private final Bundle mState;

    public interface OnRestoreHeader {
        void onRestore(int headerIndex, Video item);
    }

    public CrashRestorer(Context context, Bundle savedInstanceState) {
        mContext = context;
        mState = savedInstanceState;
    }

    /** Runs only when a header index was saved. */
    public void restoreHeader(OnRestoreHeader callback) {
        if (mState == null || mState.getInt(KEY_HEADER_INDEX, -1) == -1) {
            return;
        }

        callback.onRestore(mState.getInt(KEY_HEADER_INDEX), getVideo());
    }

    /** Reopens the video that was playing, if the player isn't open already. */
    public void restorePlayback() {
        Video video = getVideo();

        if (video != null && mState.getBoolean(KEY_PLAYING) && PlaybackPresenter.instance(mContext).getView() == null) {
            PlaybackPresenter.instance(mContext).openVideo(video);
        }
    }

    public void persistHeaderIndex(Bundle outState, int headerIndex) {
        outState.putInt(KEY_HEADER_INDEX, headerIndex);
    }

    /** The current card, and whether the player was showing a video. */
    public void persistVideo(Bundle outState, Video video) {
        PlaybackPresenter playback = PlaybackPresenter.instance(mContext);
        Video playing = playback.getView() != null ? playback.getVideo() : null;
        Video saved = playing != null ? playing : video;

        if (saved == null) {
            return;
        }

        outState.putString(KEY_VIDEO_ID, saved.videoId);
        outState.putString(KEY_PLAYLIST_ID, saved.playlistId);
        outState.putString(KEY_CHANNEL_ID, saved.channelId);
        outState.putString(KEY_TITLE, saved.title);
        outState.putBoolean(KEY_PLAYING, playing != null);
    }

    private Video getVideo() {
        if (mState == null || (mState.getString(KEY_VIDEO_ID) == null && mState.getString(KEY_CHANNEL_ID) == null)) {
            return null;
        }

        Video video = new Video();
        video.videoId = mState.getString(KEY_VIDEO_ID);
        video.playlistId = mState.getString(KEY_PLAYLIST_ID);
        video.channelId = mState.getString(KEY_CHANNEL_ID);
        video.title = mState.getString(KEY_TITLE);
        return video;
    }
}
