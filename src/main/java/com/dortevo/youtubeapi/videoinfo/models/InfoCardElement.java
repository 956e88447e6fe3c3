package com.dortevo.youtubeapi.videoinfo.models;

import com.dortevo.googlecommon.common.converters.jsonpath.JsonPath;
import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;

/**
 * One info card of the next response, filled through its JsonPath fields. Types as in
 * {@link EndScreenElement}.
 */
public class InfoCardElement implements InfoCardItem {
    private static final long DEFAULT_TEASER_MS = 7000;
    @JsonPath("$.teaser.simpleCardTeaserRenderer.message")
    private TextItem mTeaser;
    @JsonPath("$.content.title")
    private TextItem mTitle;
    @JsonPath("$.content.metadata")
    private TextItem mMetadata;
    @JsonPath("$.content.badge")
    private TextItem mBadge;
    @JsonPath("$.content.image.thumbnails[0].url")
    private String mImageUrl;
    @JsonPath("$.content.endpoint.watchEndpoint.videoId")
    private String mVideoId;
    @JsonPath("$.content.endpoint.watchEndpoint.playlistId")
    private String mPlaylistId;
    @JsonPath("$.content.endpoint.browseEndpoint.browseId")
    private String mBrowseId;
    @JsonPath("$.content.endpoint.urlEndpoint.url")
    private String mUrl;
    @JsonPath("$.cueRanges[0].startCardActiveMs")
    private String mStartMs;
    @JsonPath("$.cueRanges[0].endCardActiveMs")
    private String mEndMs;
    @JsonPath("$.cueRanges[0].teaserDurationMs")
    private String mTeaserDurationMs;

    @Override
    public int getType() {
        if (mUrl != null) {
            return 3;
        }
        if (mVideoId != null) {
            return mPlaylistId != null ? 1 : 0;
        }
        if (mBrowseId != null) {
            return mBrowseId.startsWith("VL") ? 1 : 2;
        }
        return -1;
    }

    @Override
    public String getTitle() {
        return text(mTitle);
    }

    @Override
    public String getTeaser() {
        return text(mTeaser);
    }

    @Override
    public String getMetadata() {
        return text(mMetadata);
    }

    @Override
    public String getBadge() {
        return text(mBadge);
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public String getPlaylistId() {
        return mPlaylistId != null ? mPlaylistId : mBrowseId != null && mBrowseId.startsWith("VL") ? mBrowseId.substring(2) : null;
    }

    @Override
    public String getChannelId() {
        return getType() == 2 ? mBrowseId : null;
    }

    @Override
    public String getUrl() {
        return EndScreenElement.unwrapRedirect(mUrl);
    }

    @Override
    public long getStartMs() {
        return parseMs(mStartMs, 0);
    }

    @Override
    public long getEndMs() {
        return parseMs(mEndMs, 0);
    }

    @Override
    public long getTeaserDurationMs() {
        return parseMs(mTeaserDurationMs, DEFAULT_TEASER_MS);
    }

    private static String text(TextItem text) {
        return text != null ? text.toString() : null;
    }

    private static long parseMs(String value, long defaultValue) {
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
