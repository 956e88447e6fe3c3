package com.dortevo.mediaserviceinterfaces.data;

/**
 * A card shown over the last seconds of a video. Types: 0 video, 1 playlist, 2 channel, 3 link,
 * -1 unknown. Place and size are fractions of the player frame.
 */
public interface EndScreenItem {
    int getType();
    String getTitle();
    String getMetadata();
    String getBadge();
    String getImageUrl();
    String getVideoId();
    String getPlaylistId();
    String getChannelId();
    String getUrl();
    boolean isSubscribe();
    float getLeft();
    float getTop();
    float getWidth();
    float getAspectRatio();
    long getStartMs();
    long getEndMs();
}
