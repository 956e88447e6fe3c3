package com.dortevo.youtubeapi.videoinfo;

import androidx.annotation.Nullable;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;

import java.io.IOException;

/**
 * The head of a live SABR stream: the sequence number and media time of its last segment, and the
 * server's wall time then. The app installs the {@link Source} that asks the stream for it.
 */
public final class SabrLiveHead {
    public final long headSequenceNumber;
    public final long headTimeMs;
    public final long wallTimeMs;

    private static volatile Source sSource;

    public interface Source {
        SabrLiveHead fetch(String url, String videoId, String poToken, MediaItemFormatInfo.ClientInfo client,
                           Format audio, Format video) throws IOException;
    }

    /** A format the head is asked with. */
    public static final class Format {
        public final int itag;
        public final long lastModified;
        @Nullable public final String xtags;

        public Format(int itag, long lastModified, @Nullable String xtags) {
            this.itag = itag;
            this.lastModified = lastModified;
            this.xtags = xtags;
        }
    }

    public SabrLiveHead(long headSequenceNumber, long headTimeMs, long wallTimeMs) {
        this.headSequenceNumber = headSequenceNumber;
        this.headTimeMs = headTimeMs;
        this.wallTimeMs = wallTimeMs;
    }

    public static void setSource(Source source) {
        sSource = source;
    }

    /** The head from the installed source; null when none is installed or the stream gave none. */
    @Nullable
    public static SabrLiveHead fetch(String url, String videoId, String poToken, MediaItemFormatInfo.ClientInfo client,
                                     Format audio, Format video) throws IOException {
        Source source = sSource;
        return source != null ? source.fetch(url, videoId, poToken, client, audio, video) : null;
    }
}
