package com.dortevo.youtubeapi.service.data;

import com.dortevo.googlecommon.common.converters.jsonpath.JsonPathConverter;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.videoinfo.SabrLiveHead;
import com.dortevo.youtubeapi.videoinfo.models.EndScreenElement;
import com.dortevo.youtubeapi.videoinfo.models.PlayerResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player response of one video as asked with one client, and when it was asked (with the
 * PoToken the request carried, which the streaming requests carry too).
 */
public class YouTubeMediaItemFormatInfo extends YouTubeVideoDetailsItem implements MediaItemFormatInfo {
    private static final String STATUS_OK = "OK";
    /** Stream urls are not used within this margin before they expire. */
    private static final long EXPIRY_MARGIN_MS = 5 * 60 * 1000;
    private static final long DEFAULT_LIFETIME_MS = 6 * 60 * 60 * 1000;
    private final PlayerResult mResult;
    private final ClientInfo mClient;
    private final long mCreatedMs;
    private volatile SabrLiveHead mLiveHead;
    private final String mPoToken;

    public YouTubeMediaItemFormatInfo(PlayerResult result, ClientInfo client, long createdMs, String poToken) {
        super(result.videoDetails);
        mResult = result;
        mClient = client;
        mCreatedMs = createdMs;
        mPoToken = poToken;
    }

    /** A client as the player request names it. */
    public static class Client implements ClientInfo {
        private final String mName;
        private final String mVersion;
        private final String mUserAgent;

        public Client(String name, String version, String userAgent) {
            mName = name;
            mVersion = version;
            mUserAgent = userAgent;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getVersion() {
            return mVersion;
        }

        @Override
        public String getUserAgent() {
            return mUserAgent;
        }
    }

    @Override
    public String getAuthor() {
        return mVideoDetails != null ? mVideoDetails.author : null;
    }

    @Override
    public String getChannelId() {
        return mVideoDetails != null ? mVideoDetails.channelId : null;
    }

    @Override
    public long getMediaDurationMs() {
        try {
            return mVideoDetails != null ? Long.parseLong(mVideoDetails.lengthSeconds) * 1000 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The publish date ("2024-05-01", or with a time and zone) as epoch ms, or 0. */
    @Override
    public long getPublishedDate() {
        String date = mResult.microformat != null && mResult.microformat.playerMicroformatRenderer != null ?
                mResult.microformat.playerMicroformatRenderer.publishDate : null;
        return parseDate(date);
    }

    public static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return format.parse(date).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return 0;
    }

    @Override
    public boolean isUpcoming() {
        return mVideoDetails != null && mVideoDetails.isUpcoming;
    }

    @Override
    public boolean isUnplayable() {
        return !STATUS_OK.equals(getPlayabilityStatus());
    }

    @Override
    public String getPlayabilityStatus() {
        return mResult.playabilityStatus != null ? mResult.playabilityStatus.status : null;
    }

    @Override
    public String getPlayabilityReason() {
        return mResult.playabilityStatus != null ? mResult.playabilityStatus.reason : null;
    }

    @Override
    public boolean isCacheActual() {
        long lifetimeMs = mResult.streamingData != null && mResult.streamingData.expiresInSeconds > 0 ?
                mResult.streamingData.expiresInSeconds * 1000 : DEFAULT_LIFETIME_MS;
        return System.currentTimeMillis() < mCreatedMs + lifetimeMs - EXPIRY_MARGIN_MS;
    }

    @Override
    public List<MediaFormat> getAdaptiveFormats() {
        return formats(mResult.streamingData != null ? mResult.streamingData.adaptiveFormats : null);
    }

    @Override
    public List<MediaFormat> getUrlFormats() {
        return formats(mResult.streamingData != null ? mResult.streamingData.formats : null);
    }

    @Override
    public List<MediaSubtitle> getSubtitles() {
        List<MediaSubtitle> result = new ArrayList<>();
        if (mResult.captions != null && mResult.captions.playerCaptionsTracklistRenderer != null &&
                mResult.captions.playerCaptionsTracklistRenderer.captionTracks != null) {
            for (PlayerResult.CaptionTrack track : mResult.captions.playerCaptionsTracklistRenderer.captionTracks) {
                result.add(new YouTubeMediaSubtitle(track));
            }
        }
        return result;
    }

    /** The end-screen cards, or null when the response has none. */
    @Override
    public List<EndScreenItem> getEndScreen() {
        return mResult.endscreen != null && mResult.endscreen.endscreenRenderer != null ?
                toEndScreen(mResult.endscreen.endscreenRenderer.elements) : null;
    }

    public static List<EndScreenItem> toEndScreen(JsonArray elements) {
        List<EndScreenItem> result = new ArrayList<>();
        if (elements != null) {
            for (JsonElement element : elements) {
                JsonElement renderer = element.isJsonObject() ? element.getAsJsonObject().get("endscreenElementRenderer") : null;
                EndScreenItem item = JsonPathConverter.convert(renderer, EndScreenElement.class);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public String getHlsManifestUrl() {
        return mResult.streamingData != null ? mResult.streamingData.hlsManifestUrl : null;
    }

    @Override
    public String getDashManifestUrl() {
        return mResult.streamingData != null ? mResult.streamingData.dashManifestUrl : null;
    }

    @Override
    public boolean containsSabrFormats() {
        return getServerAbrStreamingUrl() != null && !getAdaptiveFormats().isEmpty();
    }

    @Override
    public String getServerAbrStreamingUrl() {
        return mResult.streamingData != null ? mResult.streamingData.serverAbrStreamingUrl : null;
    }

    @Override
    public String getVideoPlaybackUstreamerConfig() {
        return mResult.playerConfig != null && mResult.playerConfig.mediaCommonConfig != null &&
                mResult.playerConfig.mediaCommonConfig.mediaUstreamerRequestConfig != null ?
                mResult.playerConfig.mediaCommonConfig.mediaUstreamerRequestConfig.videoPlaybackUstreamerConfig : null;
    }

    @Override
    public String getPoToken() {
        return mPoToken;
    }

    @Override
    public String getVisitorData() {
        return mResult.visitorData;
    }

    @Override
    public ClientInfo getClientInfo() {
        return mClient;
    }

    /** The live segments' length (the adaptive formats' target duration), or 0 for a video. */
    @Override
    public int getSegmentDurationUs() {
        for (MediaFormat format : getAdaptiveFormats()) {
            if (format.getTargetDurationSec() > 0) {
                return format.getTargetDurationSec() * 1_000_000;
            }
        }
        return 0;
    }

    /**
     * The live head's segment number: the one a live SABR stream gave ({@link #fetchLiveHead}) and the
     * segments since, else how many segments the broadcast has had since it was published.
     */
    @Override
    public long getStartSegmentNum() {
        int segmentUs = getSegmentDurationUs();
        long startedMs = getPublishedDate();
        SabrLiveHead head = mLiveHead;
        if (head != null && segmentUs > 0) {
            return head.sequenceNumberAt(System.currentTimeMillis(), segmentUs);
        }
        return segmentUs > 0 && startedMs > 0 ? Math.max(0, (System.currentTimeMillis() - startedMs) * 1000 / segmentUs) : 0;
    }

    /** Asks a live SABR stream for its head, where its playback starts. */
    public void fetchLiveHead() {
        mLiveHead = SabrLiveHead.fetch(this);
    }

    private static List<MediaFormat> formats(List<PlayerResult.Format> formats) {
        List<MediaFormat> result = new ArrayList<>();
        if (formats != null) {
            for (PlayerResult.Format format : formats) {
                result.add(new YouTubeMediaFormat(format));
            }
        }
        return result;
    }
}
