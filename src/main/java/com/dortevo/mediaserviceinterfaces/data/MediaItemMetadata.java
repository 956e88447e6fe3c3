package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * What the service tells about a video beside its formats: description, ratings, the channel and
 * the related rows; or about a channel: its name, avatar, subscribers and its tabs as rows.
 */
public interface MediaItemMetadata {
    int LIKE_STATUS_INDIFFERENT = 0;
    int LIKE_STATUS_LIKE = 1;
    int LIKE_STATUS_DISLIKE = 2;

    String getVideoId();
    String getTitle();
    String getDescription();
    String getAuthor();
    String getChannelId();
    String getAuthorImageUrl();
    String getViewCount();
    String getLikeCount();
    String getSubscriberCount();
    long getPublishedDate();
    int getLikeStatus();
    boolean isSubscribed();
    /** The channel's bell: the user hears of its new videos. */
    boolean isNotificationsEnabled();
    boolean isLive();
    List<MediaGroup> getSuggestions();
    MediaItem getNextVideo();
}
