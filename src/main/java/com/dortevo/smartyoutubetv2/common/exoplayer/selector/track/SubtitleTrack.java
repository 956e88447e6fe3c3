package com.dortevo.smartyoutubetv2.common.exoplayer.selector.track;

import com.google.android.exoplayer2.Format;

import java.util.Locale;

/**
 * A subtitle track; automatic (generated or translated) captions say so in their language label.
 */
public class SubtitleTrack extends MediaTrack {
    public SubtitleTrack(Format format) {
        super(format);
    }

    public static boolean isAuto(String language) {
        return language != null && language.toLowerCase(Locale.US).contains("auto");
    }
}
