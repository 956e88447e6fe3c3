package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

/** A grid of one channel's (or playlist's) videos. */
public interface ChannelUploadsView {
    void update(VideoGroup group);
    void showProgressBar(boolean show);
    void clear();
}
