/*
 * Maps one end-screen element, read from JSON through the JsonPath annotations on its fields, onto
 * the EndScreenItem interface. Most values are derived on each getter call rather than stored.
 * getType decides what several other getters return: the badge is only given for video and
 * playlist types, and the channel id only for type 2. The browse id serves as either a channel id
 * or a playlist id, told apart by its "VL" prefix. Start and end times arrive as strings and are
 * parsed on every call.
 */
package com.dortevo.youtubeapi.videoinfo.models;

import com.dortevo.googlecommon.common.converters.jsonpath.JsonPath;
import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.googlecommon.common.models.items.Thumbnail;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.sharedutils.helpers.Helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class EndScreenElement implements EndScreenItem {
    private static final String STYLE_PLAYLIST = "PLAYLIST";
    private static final String PLAYLIST_BROWSE_PREFIX = "VL";
    private static final int MIN_IMAGE_WIDTH = 640;
    private static final String REDIRECT_URL = "youtube.com/redirect";
    private static final String REDIRECT_TARGET_PARAM = "q=";

    @JsonPath("$.style")
    private String mStyle;
    @JsonPath("$.title")
    private TextItem mTitle;
    @JsonPath("$.metadata")
    private TextItem mMetadata;
    @JsonPath({"$.thumbnailOverlays[0].thumbnailOverlayTimeStatusRenderer.text", "$.videoDuration", "$.playlistLength"})
    private TextItem mBadge; // Can be thumbnailOverlayTimeStatusRenderer, videoDuration or playlistLength element
    @JsonPath("$.image.thumbnails[*]")
    private List<Thumbnail> mThumbnails;
    @JsonPath("$.endpoint.watchEndpoint.videoId")
    private String mVideoId;
    @JsonPath("$.endpoint.watchEndpoint.playlistId")
    private String mPlaylistId;
    @JsonPath("$.endpoint.browseEndpoint.browseId")
    private String mBrowseId; // Channel id or playlist id
    @JsonPath("$.endpoint.urlEndpoint.url")
    private String mUrl;
    @JsonPath("$.isSubscribe")
    private boolean mIsSubscribe;
    @JsonPath("$.left")
    private float mLeft;
    @JsonPath("$.top")
    private float mTop;
    @JsonPath("$.width")
    private float mWidth;
    @JsonPath("$.aspectRatio")
    private float mAspectRatio;
    @JsonPath("$.startMs")
    private String mStartMs;
    @JsonPath("$.endMs")
    private String mEndMs;

    /**
     * A url takes precedence even when video or browse ids are also present. For example, a
     * videoId with style PLAYLIST and a playlistId gives 1, while the same element without a
     * playlistId gives 0.
     */
    @Override
    public int getType() {
        // Order: url -> video -> browse. Video can be "wrapped playlist".
        // Types: 3 - url, 1 - playlist, 0 - video, 2 - channel, -1 - unknown
        if (mUrl != null) {
            return 3;
        }
        if (mVideoId != null) {
            if (STYLE_PLAYLIST.equals(mStyle) && mPlaylistId != null) {
                return 1;
            }
            return 0;
        }
        if (mBrowseId != null) {
            // For example, browse id "VLPL123" gives type 1, and getPlaylistId strips the prefix
            // to "PL123"; any other browse id is treated as a channel.
            if (mBrowseId.startsWith(PLAYLIST_BROWSE_PREFIX)) {
                return 1;
            }
            return 2;
        }
        return -1;
    }

    @Override
    public String getTitle() {
        return mTitle != null ? Helpers.toString(mTitle.getText()) : null;
    }

    @Override
    public String getMetadata() {
        return mMetadata != null ? Helpers.toString(mMetadata.getText()) : null;
    }

    @Override
    public String getBadge() {
        int type = getType();

        // Url and channel elements return null even when a badge text was parsed.
        return (mBadge != null && (type == 0 || type == 1)) ? Helpers.toString(mBadge.getText()) : null;
    }

    @Override
    public String getImageUrl() {
        if (mThumbnails == null) {
            return null;
        }

        // Thumbnails with a null entry or null url are skipped, so an empty list, or one holding
        // only such entries, yields null.
        Thumbnail best = null;
        for (Thumbnail thumbnail : mThumbnails) {
            if (thumbnail == null || thumbnail.getUrl() == null) {
                continue;
            }
            // For example, widths 320, 1280 and 720 in that order: 320 becomes best, then 1280
            // wins as the only large image, then 720 wins as the smaller large one, so 720 is
            // returned.
            if (best == null || isBetterImage(thumbnail.getWidth(), best.getWidth())) {
                best = thumbnail;
            }
        }

        return best != null ? best.getUrl() : null;
    }

    @Override
    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public String getPlaylistId() {
        // An explicit watch-endpoint playlist id takes precedence over one derived from the browse
        // id.
        if (mPlaylistId != null) {
            return mPlaylistId;
        }
        if (mBrowseId != null && mBrowseId.startsWith(PLAYLIST_BROWSE_PREFIX)) {
            return mBrowseId.substring(PLAYLIST_BROWSE_PREFIX.length());
        }
        return null;
    }

    @Override
    public String getChannelId() {
        return getType() == 2 ? mBrowseId : null;
    }

    @Override
    public String getUrl() {
        return unwrapRedirect(mUrl);
    }

    @Override
    public boolean isSubscribe() {
        return mIsSubscribe;
    }

    @Override
    public float getLeft() {
        return mLeft;
    }

    @Override
    public float getTop() {
        return mTop;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    public long getStartMs() {
        // Returns -1 when the value is absent or is not a whole number.
        return parseMs(mStartMs);
    }

    @Override
    public long getEndMs() {
        return parseMs(mEndMs);
    }

    private static long parseMs(String string) {
        if (string == null) {
            return -1;
        }
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Unwrap YouTube's tracking redirect (youtube.com/redirect?...&q=original).
     */
    public static String unwrapRedirect(String url) {
        // The input is returned unchanged when it is null, is not a redirect, has no query, has no
        // "q=" parameter, or fails to decode.
        if (url == null || !url.contains(REDIRECT_URL)) {
            return url;
        }
        int query = url.indexOf('?');
        if (query == -1) {
            return url;
        }
        // Parameters are split on "&" and only one that starts exactly with "q=" matches, so the
        // first match is used. For example, "q=a%20b" decodes to "a b".
        String[] params = url.substring(query + 1).split("&");
        for (String param : params) {
            if (!param.startsWith(REDIRECT_TARGET_PARAM)) {
                continue;
            }
            try {
                return URLDecoder.decode(param.substring(REDIRECT_TARGET_PARAM.length()), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return url;
            }
        }
        return url;
    }

    /**
     * Because both comparisons are strict, a candidate whose width equals the current best never
     * replaces it, so the earlier thumbnail is kept.
     */
    private static boolean isBetterImage(int candidateWidth, int bestWidth) {
        boolean candidateIsLarge = candidateWidth >= MIN_IMAGE_WIDTH;
        boolean bestIsLarge = bestWidth >= MIN_IMAGE_WIDTH;

        if (candidateIsLarge != bestIsLarge) {
            return candidateIsLarge;
        }

        // Among large enough images, prefer the smallest one.
        // Otherwise, prefer the largest low-resolution image.
        return candidateIsLarge ? candidateWidth < bestWidth : candidateWidth > bestWidth;
    }
}
