package com.dortevo.youtubeapi.common.models.impl.mediagroup;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper;
import com.dortevo.youtubeapi.common.models.impl.mediaitem.YouTubeMediaItem;
import com.dortevo.youtubeapi.service.data.YouTubeMediaGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the cards made from response items.
 */
public class ItemsMediaGroup extends YouTubeMediaGroup {
    public ItemsMediaGroup(List<ItemWrapper> items, MediaGroupOptions options) {
        super(options.getType());
        setTitle(options.getTitle());
        List<MediaItem> mediaItems = new ArrayList<>();
        if (items != null) {
            for (ItemWrapper item : items) {
                if (item != null) {
                    mediaItems.add(new YouTubeMediaItem(item));
                }
            }
        }
        setMediaItems(mediaItems);
    }
}
