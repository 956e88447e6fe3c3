package com.dortevo.youtubeapi.formatbuilders.utils;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;

public final class MediaFormatUtils {
    private MediaFormatUtils() {
    }

    /** A stream of a live broadcast: its url is segmented ("live=1") or it has a segment duration. */
    public static boolean isLiveMedia(MediaFormat format) {
        return format.getTargetDurationSec() > 0 || (format.getUrl() != null && format.getUrl().contains("live=1"));
    }
}
