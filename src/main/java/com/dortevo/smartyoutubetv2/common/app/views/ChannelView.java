package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

/** A channel's page: its shelves. */
public interface ChannelView {
    void update(VideoGroup group);
    void setPosition(int position);
    void showProgressBar(boolean show);
    void clear();
}
