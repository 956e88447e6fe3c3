package com.dortevo.smartyoutubetv2.common.exoplayer.selector;

import com.dortevo.smartyoutubetv2.common.exoplayer.selector.track.MediaTrack;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.track.SubtitleTrack;
import com.dortevo.sharedutils.helpers.Helpers;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * A track the player switched to, as the playback controllers see it, or a format picked in the
 * settings (stored without its track: type, id, language and size).
 */
public class FormatItem {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_SUBTITLE = 2;
    /** Subtitles turned off. */
    public static final FormatItem SUBTITLE_NONE = new FormatItem(TYPE_SUBTITLE, null, null);
    private static final String DELIM = "|";
    private final int mType;
    private final String mLanguage;
    private final String mId;
    private final int mWidth;
    private final int mHeight;
    private final MediaTrack mTrack;

    public FormatItem(int type, String id, String language) {
        this(type, id, language, 0, 0, null);
    }

    private FormatItem(int type, String id, String language, int width, int height, MediaTrack track) {
        mType = type;
        mId = id;
        mLanguage = language;
        mWidth = width;
        mHeight = height;
        mTrack = track;
    }

    public static FormatItem from(Format format) {
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
        int type = MimeTypes.isAudio(mime) ? TYPE_AUDIO : MimeTypes.isText(mime) ? TYPE_SUBTITLE : TYPE_VIDEO;
        // the label carries the track's name ("English (dubbed)"), the language its code
        String language = format.label != null ? format.label : format.language;
        MediaTrack track = type == TYPE_SUBTITLE ? new SubtitleTrack(format) : new MediaTrack(format);
        return new FormatItem(type, format.id, language, format.width, format.height, track);
    }

    /** The form toString gives, or null. */
    public static FormatItem fromString(String spec) {
        String[] parts = spec != null ? spec.split("\\" + DELIM, -1) : null;
        if (parts == null || parts.length != 5) {
            return null;
        }
        return new FormatItem(Helpers.parseInt(parts, 0, TYPE_VIDEO), parts[1].isEmpty() ? null : parts[1],
                parts[2].isEmpty() ? null : parts[2], Helpers.parseInt(parts, 3, 0), Helpers.parseInt(parts, 4, 0), null);
    }

    public int getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getId() {
        return mId;
    }

    /** The player's track, null for a format read from the settings. */
    public MediaTrack getTrack() {
        return mTrack;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FormatItem)) {
            return false;
        }
        FormatItem other = (FormatItem) obj;
        return mType == other.mType && Helpers.equals(mId, other.mId) && Helpers.equals(mLanguage, other.mLanguage);
    }

    @Override
    public int hashCode() {
        return mType * 31 + (mId != null ? mId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return mType + DELIM + (mId != null ? mId : "") + DELIM + (mLanguage != null ? mLanguage : "")
                + DELIM + mWidth + DELIM + mHeight;
    }
}
