package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * A named group of items kept by the app (channel group, playlist group, playlists file).
 */
public interface ItemGroup {
    interface Item {
        String getVideoId();
        String getTitle();
        String getChannelId();
        CharSequence getSubtitle();
        String getBadge();
        String getIconUrl();
    }

    String getId();
    String getTitle();
    String getIconUrl();
    List<Item> getItems();
}
