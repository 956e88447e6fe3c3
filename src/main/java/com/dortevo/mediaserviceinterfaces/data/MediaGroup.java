package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * A row, grid or section of {@link MediaItem}s, with the key of its next page.
 */
public interface MediaGroup {
    int TYPE_UNDEFINED = -1;
    int TYPE_HOME = 0;
    int TYPE_SUBSCRIPTIONS = 1;
    int TYPE_HISTORY = 2;
    int TYPE_USER_PLAYLISTS = 3;
    int TYPE_CHANNEL_UPLOADS = 4;
    int TYPE_CHANNEL = 5;
    int TYPE_SEARCH = 6;
    int TYPE_SUGGESTIONS = 7;
    int TYPE_SHORTS = 8;
    int TYPE_PLAYLIST = 9;
    int TYPE_SUBSCRIBED_CHANNELS = 10;
    int TYPE_NOTIFICATIONS = 16;

    int getType();
    String getTitle();
    List<MediaItem> getMediaItems();
    /** Key of the next page, or null at the end. */
    String getNextPageKey();
    /** The home row kind (see HomeRowsData), or -1. */
    int getRowKind();
    /** The channel or playlist the group belongs to, or null. */
    String getChannelId();
    boolean isEmpty();
}
