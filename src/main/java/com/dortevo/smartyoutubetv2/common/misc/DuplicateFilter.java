/*
 * Reports whether a video was already seen by this instance, keyed by playlist id for playlists
 * and mixes and by video id otherwise. Chapters and items without a video id are never reported as
 * duplicates. Keys stay for the instance's lifetime, and calls are synchronized.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.HashSet;
import java.util.Set;

public class DuplicateFilter {
    private final Set<String> mKeys = new HashSet<>();

    public synchronized boolean isDuplicate(Video video) {
        String key = getKey(video);

        if (key == null) {
            return false;
        }

        // Set.add returns false for a known key, so the first sighting returns false and every
        // later one returns true.
        return !mKeys.add(key);
    }

    static String getKey(Video video) {
        if (video.isChapter || video.videoId == null) {
            return null;
        }

        if (video.playlistId != null &&
                (video.itemType == Video.TYPE_PLAYLIST || video.isMix())) {
            // The prefixes keep a playlist id apart from an equal video id.
            return "playlist:" + video.playlistId;
        }

        return "video:" + video.videoId;
    }
}
