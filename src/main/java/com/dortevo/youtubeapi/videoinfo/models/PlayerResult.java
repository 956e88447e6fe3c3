package com.dortevo.youtubeapi.videoinfo.models;

import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * Gson model of the player response: playability, details, streams, captions and end screen.
 */
public class PlayerResult {
    public PlayabilityStatus playabilityStatus;
    public VideoDetails videoDetails;
    public Microformat microformat;
    public StreamingData streamingData;
    public Captions captions;
    public EndScreen endscreen;
    public PlayerConfig playerConfig;
    public String visitorData;

    public static class PlayabilityStatus {
        public String status;
        public String reason;
    }

    public static class VideoDetails {
        public String videoId;
        public String title;
        public String author;
        public String channelId;
        public String lengthSeconds;
        public boolean isLive;
        public boolean isLiveContent;
        public boolean isUpcoming;
    }

    public static class Microformat {
        public Renderer playerMicroformatRenderer;

        public static class Renderer {
            public String publishDate;
        }
    }

    public static class StreamingData {
        public long expiresInSeconds;
        public List<Format> formats;
        public List<Format> adaptiveFormats;
        public String hlsManifestUrl;
        public String dashManifestUrl;
        public String serverAbrStreamingUrl;
    }

    public static class Format {
        public int itag;
        public String url;
        public String mimeType;
        public int bitrate;
        public int width;
        public int height;
        public int fps;
        public String qualityLabel;
        public String contentLength;
        public String approxDurationMs;
        public Range initRange;
        public Range indexRange;
        public int targetDurationSec;
        public boolean isDrc;
        public AudioTrack audioTrack;
    }

    public static class Range {
        public String start;
        public String end;
    }

    public static class AudioTrack {
        public String id;
    }

    public static class Captions {
        public Tracklist playerCaptionsTracklistRenderer;

        public static class Tracklist {
            public List<CaptionTrack> captionTracks;
        }
    }

    public static class CaptionTrack {
        public String baseUrl;
        public TextItem name;
        public String languageCode;
        public String kind;
        public boolean isTranslatable;
    }

    public static class EndScreen {
        public Renderer endscreenRenderer;

        public static class Renderer {
            /** Each element: {"endscreenElementRenderer": {...}}. */
            public JsonArray elements;
        }
    }

    public static class PlayerConfig {
        public MediaCommonConfig mediaCommonConfig;

        public static class MediaCommonConfig {
            public UstreamerConfig mediaUstreamerRequestConfig;
        }

        public static class UstreamerConfig {
            public String videoPlaybackUstreamerConfig;
        }
    }
}
