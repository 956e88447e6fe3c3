package com.dortevo.youtubeapi.service.data;

import com.dortevo.youtubeapi.videoinfo.models.PlayerResult;

/**
 * What the player and the next responses both tell of their video: its videoDetails.
 */
public abstract class YouTubeVideoDetailsItem {
    protected final PlayerResult.VideoDetails mVideoDetails;

    YouTubeVideoDetailsItem(PlayerResult.VideoDetails videoDetails) {
        mVideoDetails = videoDetails;
    }

    public String getVideoId() {
        return mVideoDetails != null ? mVideoDetails.videoId : null;
    }

    public String getTitle() {
        return mVideoDetails != null ? mVideoDetails.title : null;
    }

    public boolean isLive() {
        return mVideoDetails != null && mVideoDetails.isLive;
    }
}
