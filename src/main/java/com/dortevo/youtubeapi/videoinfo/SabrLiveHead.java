package com.dortevo.youtubeapi.videoinfo;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;

import java.io.IOException;
import java.util.List;

/**
 * The head of a live SABR stream: the sequence number and media time of its last segment, and the
 * server's wall time then. The app installs the {@link Source} that asks the stream for it.
 */
public final class SabrLiveHead {
    private static final String TAG = SabrLiveHead.class.getSimpleName();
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

        /** The first of the formats whose mime type starts with the prefix, or null. */
        @Nullable
        static Format first(List<MediaFormat> formats, String mimePrefix) {
            for (MediaFormat format : formats) {
                if (format.getMimeType() != null && format.getMimeType().startsWith(mimePrefix)) {
                    return new Format(Integer.parseInt(format.getITag()), lastModifiedOf(format.getUrl()), null);
                }
            }
            return null;
        }

        /** A format's last-modified time, from its URL's lmt parameter (0 when it has none). */
        public static long lastModifiedOf(@Nullable String url) {
            String lmt = url != null ? Uri.parse(url).getQueryParameter("lmt") : null;
            try {
                return lmt != null ? Long.parseLong(lmt) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public SabrLiveHead(long headSequenceNumber, long headTimeMs, long wallTimeMs) {
        this.headSequenceNumber = headSequenceNumber;
        this.headTimeMs = headTimeMs;
        this.wallTimeMs = wallTimeMs;
    }

    /** The sequence number the head has reached at the time, with the segments made since the server gave it. */
    public long sequenceNumberAt(long nowMs, int segmentDurationUs) {
        return headSequenceNumber + Math.max(0, nowMs - wallTimeMs) * 1000 / segmentDurationUs;
    }

    public static void setSource(Source source) {
        sSource = source;
    }

    /**
     * The head of the format info's live SABR stream, asked with its first audio and video formats;
     * null when none is installed, the stream gave none or could not be reached.
     */
    @Nullable
    public static SabrLiveHead fetch(MediaItemFormatInfo info) {
        try {
            List<MediaFormat> formats = info.getAdaptiveFormats();
            return fetch(info.getServerAbrStreamingUrl(), info.getVideoId(), info.getPoToken(), info.getClientInfo(),
                    Format.first(formats, "audio/"), Format.first(formats, "video/"));
        } catch (IOException e) {
            Log.e(TAG, "No live head of %s: %s", info.getVideoId(), e.getMessage());
            return null;
        }
    }

    /** The head from the installed source; null when none is installed or the stream gave none. */
    @Nullable
    public static SabrLiveHead fetch(String url, String videoId, String poToken, MediaItemFormatInfo.ClientInfo client,
                                     Format audio, Format video) throws IOException {
        Source source = sSource;
        return source != null ? source.fetch(url, videoId, poToken, client, audio, video) : null;
    }
}
