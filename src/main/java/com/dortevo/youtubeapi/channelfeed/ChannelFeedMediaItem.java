package com.dortevo.youtubeapi.channelfeed;

import com.dortevo.youtubeapi.common.models.gen.ItemWrapper;
import com.dortevo.youtubeapi.common.models.impl.mediaitem.YouTubeMediaItem;

/**
 * A card of a channel's tab, which names no channel of its own: it gets the tab's channel.
 */
public class ChannelFeedMediaItem extends YouTubeMediaItem {
    private final String mChannelId;

    public ChannelFeedMediaItem(ItemWrapper wrapper, String channelId) {
        super(wrapper);
        mChannelId = channelId;
    }

    @Override
    public String getChannelId() {
        String channelId = super.getChannelId();
        return channelId != null ? channelId : mChannelId;
    }
}
