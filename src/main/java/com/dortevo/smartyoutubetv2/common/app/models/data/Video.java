/*
 * One card of the program: a video, a playlist, a channel or a mix, as the service layer returns
 * it and the screens show it. The group it was shown in (and through that, its section) is kept so
 * a screen can tell where a card comes from.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import androidx.annotation.NonNull;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.Objects;

public final class Video {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_CHANNEL = 2;
    public static final int TYPE_PLAYLIST = 3;

    public String videoId;
    public String channelId;
    public String playlistId;
    public String title;
    public String author;
    public String secondTitle;
    public String cardImageUrl;
    public String badge;
    public String subscriberCount;
    public String membersLabel;
    public int itemType = TYPE_VIDEO;
    public int playlistIndex = -1;
    /** AiSList the channel is on, -1 = none. */
    public int aiMarkList = -1;
    /** Watched part, in percent. */
    public float percentWatched;
    public boolean isLive;
    public boolean isUpcoming;
    public boolean isShorts;
    public boolean isChapter;
    public boolean hasNewContent;
    /** The service's item, asked for a playlist's or channel's content. */
    public MediaItem mediaItem;
    private VideoGroup mGroup;

    public static Video from(MediaItem item) {
        Video video = new Video();
        video.mediaItem = item;
        video.itemType = item.getType();
        video.videoId = item.getVideoId();
        video.channelId = item.getChannelId();
        video.playlistId = item.getPlaylistId();
        video.playlistIndex = item.getPlaylistIndex();
        video.title = item.getTitle();
        video.author = item.getAuthor();
        video.secondTitle = item.getSecondTitle() != null ? item.getSecondTitle().toString() : null;
        video.cardImageUrl = item.getCardImageUrl();
        video.badge = item.getBadgeText();
        video.percentWatched = item.getPercentWatched();
        video.subscriberCount = item.getSubscriberCount();
        video.membersLabel = item.getMembersLabel();
        video.isLive = item.isLive();
        video.isUpcoming = item.isUpcoming();
        video.isShorts = item.isShorts();
        video.hasNewContent = item.hasNewContent();
        return video;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public VideoGroup getGroup() {
        return mGroup;
    }

    public void setGroup(VideoGroup group) {
        mGroup = group;
    }

    public boolean hasVideo() {
        return videoId != null;
    }

    public boolean hasPlaylist() {
        return playlistId != null;
    }

    public boolean isChannel() {
        return itemType == TYPE_CHANNEL || (videoId == null && playlistId == null && channelId != null);
    }

    /** A playlist that is listed in place of a channel (e.g. a channel's playlists tab). */
    public boolean isPlaylistAsChannel() {
        return videoId == null && playlistId != null && channelId != null && itemType == TYPE_CHANNEL;
    }

    /** Mixes are generated playlists, their ids start with RD. */
    public boolean isMix() {
        return playlistId != null && playlistId.startsWith("RD");
    }

    public boolean belongsToShortsGroup() {
        return mGroup != null && mGroup.isShorts();
    }

    /** Shown in the channels section, whose cards are the subscribed channels. */
    public boolean belongsToChannelUploads() {
        return mGroup != null && mGroup.getSection() != null && mGroup.getSection().getId() == BrowseSection.ID_CHANNELS;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Video)) {
            return false;
        }
        Video other = (Video) obj;
        return Objects.equals(videoId, other.videoId) && Objects.equals(playlistId, other.playlistId)
                && Objects.equals(channelId, other.channelId);
    }

    @Override
    public int hashCode() {
        return (videoId + "/" + playlistId + "/" + channelId).hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("%s (%s)", title, videoId != null ? videoId : playlistId != null ? playlistId : channelId);
    }
}
