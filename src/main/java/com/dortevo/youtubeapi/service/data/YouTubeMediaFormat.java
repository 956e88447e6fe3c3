package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.youtubeapi.videoinfo.models.PlayerResult;

public class YouTubeMediaFormat implements MediaFormat {
    private final PlayerResult.Format mFormat;

    public YouTubeMediaFormat(PlayerResult.Format format) {
        mFormat = format;
    }

    @Override
    public String getITag() {
        return String.valueOf(mFormat.itag);
    }

    @Override
    public String getUrl() {
        return mFormat.url;
    }

    /** "video/mp4" of "video/mp4; codecs=\"avc1.4d401e\"". */
    @Override
    public String getMimeType() {
        return mFormat.mimeType != null ? mFormat.mimeType.split(";")[0].trim() : null;
    }

    /** "avc1.4d401e" of "video/mp4; codecs=\"avc1.4d401e\"". */
    @Override
    public String getCodecs() {
        int start = mFormat.mimeType != null ? mFormat.mimeType.indexOf("codecs=\"") : -1;
        return start >= 0 ? mFormat.mimeType.substring(start + 8, mFormat.mimeType.lastIndexOf('"')) : null;
    }

    @Override
    public int getWidth() {
        return mFormat.width;
    }

    @Override
    public int getHeight() {
        return mFormat.height;
    }

    @Override
    public int getFps() {
        return mFormat.fps;
    }

    @Override
    public int getBitrate() {
        return mFormat.bitrate;
    }

    @Override
    public String getQualityLabel() {
        return mFormat.qualityLabel;
    }

    @Override
    public String getClen() {
        return mFormat.contentLength;
    }

    @Override
    public int getApproxDurationMs() {
        try {
            return mFormat.approxDurationMs != null ? Integer.parseInt(mFormat.approxDurationMs) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "start-end" bytes of the init segment. */
    @Override
    public String getInit() {
        return range(mFormat.initRange);
    }

    @Override
    public String getIndex() {
        return range(mFormat.indexRange);
    }

    @Override
    public String getLanguage() {
        return mFormat.audioTrack != null ? mFormat.audioTrack.id : null;
    }

    @Override
    public int getTargetDurationSec() {
        return mFormat.targetDurationSec;
    }

    @Override
    public boolean isDrc() {
        return mFormat.isDrc;
    }

    private static String range(PlayerResult.Range range) {
        return range != null && range.start != null && range.end != null ? range.start + "-" + range.end : null;
    }
}
