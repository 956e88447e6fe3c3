package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of cards with the key of its next page.
 */
public class YouTubeMediaGroup implements MediaGroup {
    private final int mType;
    private String mTitle;
    private List<MediaItem> mMediaItems = new ArrayList<>();
    private String mNextPageKey;
    private int mRowKind = -1;
    private String mChannelId;

    public YouTubeMediaGroup(int type) {
        mType = type;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public List<MediaItem> getMediaItems() {
        return mMediaItems;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        mMediaItems = mediaItems;
    }

    @Override
    public String getNextPageKey() {
        return mNextPageKey;
    }

    public void setNextPageKey(String nextPageKey) {
        mNextPageKey = nextPageKey;
    }

    @Override
    public int getRowKind() {
        return mRowKind;
    }

    public void setRowKind(int rowKind) {
        mRowKind = rowKind;
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    @Override
    public boolean isEmpty() {
        return mMediaItems == null || mMediaItems.isEmpty();
    }
}
