package com.dortevo.youtubeapi.service.data;

import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.youtubeapi.actions.ActionsServiceWrapper;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.dortevo.youtubeapi.common.models.impl.mediagroup.ItemsMediaGroup;
import com.dortevo.youtubeapi.common.models.impl.mediagroup.MediaGroupOptions;
import com.dortevo.youtubeapi.videoinfo.models.NextResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A video's next response. A rating the user made in the app within the last minutes wins over
 * the service's answer, which may not show it yet.
 */
public class YouTubeMediaItemMetadata extends YouTubeVideoDetailsItem implements MediaItemMetadata {
    private final NextResult mResult;
    private final List<MediaGroup> mSuggestions = new ArrayList<>();

    public YouTubeMediaItemMetadata(NextResult result) {
        super(result.videoDetails);
        mResult = result;
        if (result.sections != null) {
            for (BrowseResult.Section section : result.sections) {
                ItemsMediaGroup group = new ItemsMediaGroup(section.getItems(),
                        MediaGroupOptions.create(MediaGroup.TYPE_SUGGESTIONS).title(text(section.getTitle())));
                group.setNextPageKey(section.getContinuation());
                mSuggestions.add(group);
            }
        }
    }

    @Override
    public String getDescription() {
        return mResult.description;
    }

    @Override
    public String getAuthor() {
        return mResult.owner != null ? text(mResult.owner.title) : null;
    }

    @Override
    public String getChannelId() {
        return mResult.owner != null ? mResult.owner.channelId : null;
    }

    @Override
    public String getAuthorImageUrl() {
        return mResult.owner != null && mResult.owner.thumbnails != null && !mResult.owner.thumbnails.isEmpty() ?
                mResult.owner.thumbnails.get(0).getUrl() : null;
    }

    @Override
    public String getViewCount() {
        return text(mResult.viewCountText);
    }

    @Override
    public String getLikeCount() {
        return text(mResult.likeCountText);
    }

    @Override
    public String getSubscriberCount() {
        return mResult.owner != null ? text(mResult.owner.subscriberCountText) : null;
    }

    @Override
    public long getPublishedDate() {
        return mResult.publishedMs;
    }

    @Override
    public int getLikeStatus() {
        Integer recent = ActionsServiceWrapper.getRecentLikeStatus(getVideoId());
        if (recent != null) {
            return recent;
        }
        return "LIKE".equals(mResult.likeStatus) ? LIKE_STATUS_LIKE : "DISLIKE".equals(mResult.likeStatus) ? LIKE_STATUS_DISLIKE :
                LIKE_STATUS_INDIFFERENT;
    }

    @Override
    public boolean isSubscribed() {
        return mResult.owner != null && mResult.owner.subscribed;
    }

    @Override
    public boolean isNotificationsEnabled() {
        return mResult.owner != null && mResult.owner.notificationsEnabled;
    }

    @Override
    public List<MediaGroup> getSuggestions() {
        return mSuggestions;
    }

    /** The first card of the first row: the next in the playlist, or the top related video. */
    @Override
    public MediaItem getNextVideo() {
        for (MediaGroup group : mSuggestions) {
            for (MediaItem item : group.getMediaItems()) {
                if (item.getVideoId() != null) {
                    return item;
                }
            }
        }
        return null;
    }

    private static String text(TextItem text) {
        return text != null ? text.toString() : null;
    }
}
