/*
 * Replaces a video's chosen thumbnail with a frame taken from the video itself (the host serves
 * frames 1-3 beside the default image), by the thumbnail-quality setting: 0 keeps the original,
 * 1-3 pick that frame.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClickbaitRemover {
    private static final Pattern DEFAULT_THUMB = Pattern.compile("/(hq|mq|sd|maxres)?default\\.jpg");

    private ClickbaitRemover() {
    }

    /** The frame's url, or null to keep the card's own image. */
    public static String updateThumbnail(Video video, int thumbQuality) {
        if (video == null || video.cardImageUrl == null || !video.hasVideo() || thumbQuality < 1 || thumbQuality > 3) {
            return null;
        }

        Matcher matcher = DEFAULT_THUMB.matcher(video.cardImageUrl);

        return matcher.find() ? matcher.replaceFirst("/hq" + thumbQuality + ".jpg") : null;
    }
}
