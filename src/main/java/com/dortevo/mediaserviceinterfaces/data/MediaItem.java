package com.dortevo.mediaserviceinterfaces.data;

/**
 * One card of the service: a video, a channel or a playlist.
 */
public interface MediaItem {
    int TYPE_UNDEFINED = -1;
    int TYPE_VIDEO = 0;
    int TYPE_CHANNEL = 2;
    int TYPE_PLAYLIST = 3;

    int getType();
    String getVideoId();
    String getTitle();
    /** The line under the title: author, views and the relative date ("3 days ago"). */
    CharSequence getSecondTitle();
    String getAuthor();
    String getChannelId();
    String getPlaylistId();
    int getPlaylistIndex();
    String getCardImageUrl();
    long getDurationMs();
    String getBadgeText();
    /** Watched part, 0..100, or -1 when unknown. */
    int getPercentWatched();
    String getSubscriberCount();
    String getMembersLabel();
    String getFeedbackToken();
    boolean isLive();
    boolean isUpcoming();
    boolean isShorts();
    boolean hasNewContent();
}
