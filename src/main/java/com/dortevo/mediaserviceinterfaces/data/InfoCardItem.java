package com.dortevo.mediaserviceinterfaces.data;

/**
 * A card teased in the player's corner. Types as in {@link EndScreenItem}.
 */
public interface InfoCardItem {
    int getType();
    String getTitle();
    String getTeaser();
    String getMetadata();
    String getBadge();
    String getImageUrl();
    String getVideoId();
    String getPlaylistId();
    String getChannelId();
    String getUrl();
    long getStartMs();
    long getEndMs();
    long getTeaserDurationMs();
}
