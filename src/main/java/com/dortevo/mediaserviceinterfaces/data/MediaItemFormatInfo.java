package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * The player response of one video: its formats, captions, end screen and playability.
 */
public interface MediaItemFormatInfo {
    /** The player client the response was asked with. */
    interface ClientInfo {
        String getName();
        String getVersion();
        String getUserAgent();
    }

    String getVideoId();
    String getTitle();
    String getAuthor();
    String getChannelId();
    long getMediaDurationMs();
    long getPublishedDate();
    boolean isLive();
    boolean isUpcoming();
    boolean isUnplayable();
    String getPlayabilityStatus();
    String getPlayabilityReason();
    /** False once the response's stream urls may have expired. */
    boolean isCacheActual();
    List<MediaFormat> getAdaptiveFormats();
    List<MediaFormat> getUrlFormats();
    List<MediaSubtitle> getSubtitles();
    List<EndScreenItem> getEndScreen();
    String getHlsManifestUrl();
    String getDashManifestUrl();
    boolean containsSabrFormats();
    String getServerAbrStreamingUrl();
    String getVideoPlaybackUstreamerConfig();
    String getPoToken();
    String getVisitorData();
    ClientInfo getClientInfo();
    int getSegmentDurationUs();
    long getStartSegmentNum();
}
