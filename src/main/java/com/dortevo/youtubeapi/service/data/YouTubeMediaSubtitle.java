package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.videoinfo.models.PlayerResult;

public class YouTubeMediaSubtitle implements MediaSubtitle {
    private final PlayerResult.CaptionTrack mTrack;

    public YouTubeMediaSubtitle(PlayerResult.CaptionTrack track) {
        mTrack = track;
    }

    @Override
    public String getBaseUrl() {
        return mTrack.baseUrl;
    }

    @Override
    public String getLanguageCode() {
        return mTrack.languageCode;
    }

    @Override
    public String getName() {
        return mTrack.name != null ? mTrack.name.toString() : null;
    }

    @Override
    public String getType() {
        return mTrack.kind;
    }

    /** The captions' format: WebVTT unless the url asks for another. */
    @Override
    public String getMimeType() {
        return mTrack.baseUrl != null && mTrack.baseUrl.contains("fmt=json3") ? "application/json" : "text/vtt";
    }

    @Override
    public boolean isTranslatable() {
        return mTrack.isTranslatable;
    }
}
