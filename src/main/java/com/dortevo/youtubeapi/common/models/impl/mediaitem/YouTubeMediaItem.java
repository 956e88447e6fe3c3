package com.dortevo.youtubeapi.common.models.impl.mediaitem;

import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.googlecommon.common.models.items.Thumbnail;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.common.models.gen.ChannelRenderer;
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper;
import com.dortevo.youtubeapi.common.models.gen.PlaylistRenderer;
import com.dortevo.youtubeapi.common.models.gen.VideoRenderer;

import java.util.List;

/**
 * A card made from one {@link ItemWrapper} of a browse, search or next response.
 */
public class YouTubeMediaItem implements MediaItem {
    private static final String MEMBERS_BADGE = "Members only";
    private final VideoRenderer mVideo;
    private final ChannelRenderer mChannel;
    private final PlaylistRenderer mPlaylist;

    public YouTubeMediaItem(ItemWrapper wrapper) {
        mVideo = wrapper.getVideoRenderer();
        mChannel = wrapper.getChannelRenderer();
        mPlaylist = wrapper.getPlaylistRenderer();
    }

    @Override
    public int getType() {
        return mVideo != null ? TYPE_VIDEO : mChannel != null ? TYPE_CHANNEL : mPlaylist != null ? TYPE_PLAYLIST : TYPE_UNDEFINED;
    }

    @Override
    public String getVideoId() {
        return mVideo != null ? mVideo.getVideoId() : null;
    }

    @Override
    public String getTitle() {
        return text(mVideo != null ? mVideo.getTitle() : mChannel != null ? mChannel.getTitle() : mPlaylist != null ? mPlaylist.getTitle() : null);
    }

    /** "Author • 1.2K views • 3 days ago" for a video, the subscribers or video count otherwise. */
    @Override
    public CharSequence getSecondTitle() {
        if (mVideo != null) {
            return join(text(mVideo.getOwnerText()), text(mVideo.getViewCountText()), text(mVideo.getPublishedTimeText()));
        }
        if (mChannel != null) {
            return join(mChannel.getHandle(), text(mChannel.getSubscriberCountText()));
        }
        return mPlaylist != null ? join(text(mPlaylist.getOwnerText()), text(mPlaylist.getVideoCountText())) : null;
    }

    @Override
    public String getAuthor() {
        return text(mVideo != null ? mVideo.getOwnerText() : mChannel != null ? mChannel.getTitle() : mPlaylist != null ? mPlaylist.getOwnerText() : null);
    }

    @Override
    public String getChannelId() {
        return mVideo != null ? mVideo.getChannelId() : mChannel != null ? mChannel.getChannelId() :
                mPlaylist != null && mPlaylist.getPlaylistId() != null ? "VL" + mPlaylist.getPlaylistId() : null;
    }

    @Override
    public String getPlaylistId() {
        return mVideo != null ? mVideo.getPlaylistId() : mPlaylist != null ? mPlaylist.getPlaylistId() : null;
    }

    @Override
    public int getPlaylistIndex() {
        return mVideo != null && mVideo.getPlaylistIndex() != null ? mVideo.getPlaylistIndex() : -1;
    }

    @Override
    public String getCardImageUrl() {
        return bestImage(mVideo != null ? mVideo.getThumbnails() : mChannel != null ? mChannel.getThumbnails() :
                mPlaylist != null ? mPlaylist.getThumbnails() : null, 480);
    }

    @Override
    public long getDurationMs() {
        String length = text(mVideo != null ? mVideo.getLengthText() : null);
        if (length == null) {
            return -1;
        }
        long seconds = 0;
        for (String part : length.split(":")) {
            try {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return seconds * 1000;
    }

    @Override
    public String getBadgeText() {
        if (mVideo == null) {
            return null;
        }
        if (isLive()) {
            return "LIVE";
        }
        return text(mVideo.getLengthText());
    }

    @Override
    public int getPercentWatched() {
        return mVideo != null && mVideo.getPercentWatched() != null ? mVideo.getPercentWatched() : -1;
    }

    @Override
    public String getSubscriberCount() {
        return text(mChannel != null ? mChannel.getSubscriberCountText() : null);
    }

    @Override
    public String getMembersLabel() {
        List<String> badges = mVideo != null ? mVideo.getBadges() : null;
        return badges != null && badges.contains(MEMBERS_BADGE) ? MEMBERS_BADGE : null;
    }

    @Override
    public String getFeedbackToken() {
        return mVideo != null ? mVideo.getFeedbackToken() : null;
    }

    @Override
    public boolean isLive() {
        return mVideo != null && Boolean.TRUE.equals(mVideo.isLive());
    }

    @Override
    public boolean isUpcoming() {
        return mVideo != null && Boolean.TRUE.equals(mVideo.isUpcoming());
    }

    @Override
    public boolean isShorts() {
        return mVideo != null && Boolean.TRUE.equals(mVideo.isShorts());
    }

    @Override
    public boolean hasNewContent() {
        return mChannel != null && Boolean.TRUE.equals(mChannel.getHasNewContent());
    }

    private static String text(TextItem text) {
        return text != null ? text.toString() : null;
    }

    private static String join(String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                result.append(result.length() > 0 ? " • " : "").append(part);
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /** The smallest image at least minWidth wide, else the widest. */
    private static String bestImage(List<Thumbnail> thumbnails, int minWidth) {
        Thumbnail best = null;
        if (thumbnails != null) {
            for (Thumbnail thumbnail : thumbnails) {
                if (thumbnail == null || thumbnail.getUrl() == null) {
                    continue;
                }
                boolean bigEnough = thumbnail.getWidth() >= minWidth;
                if (best == null || (bigEnough ? best.getWidth() < minWidth || thumbnail.getWidth() < best.getWidth() :
                        best.getWidth() < minWidth && thumbnail.getWidth() > best.getWidth())) {
                    best = thumbnail;
                }
            }
        }
        return best != null ? best.getUrl() : null;
    }
}
