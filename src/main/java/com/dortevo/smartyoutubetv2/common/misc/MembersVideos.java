/*
 * Keeps a bounded, process-wide record of video ids known to be members-only and decides whether a
 * video counts as members content. A video counts either by its own label or by an earlier add of
 * its id; hiding it also needs the hide-everywhere preference. All access to the shared set goes
 * through class-level locking.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.MembersData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MembersVideos {
    private static final int MAX_VIDEOS = 500;
    // Insertion-ordered set that drops the oldest inserted id once the limit is exceeded
    private static final Set<String> sVideoIds = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // This runs after each insert, so adding the 501st distinct id evicts the first one.
            // Re-adding an existing id keeps its old position.
            return size() > MAX_VIDEOS;
        }
    });

    private MembersVideos() {
    }

    public static synchronized void add(String videoId) {
        if (videoId != null) {
            sVideoIds.add(videoId);
        }
    }

    public static synchronized boolean contains(String videoId) {
        return videoId != null && sVideoIds.contains(videoId);
    }

    public static boolean isMembers(Video video) {
        // A non-null membersLabel is enough on its own, so the id lookup and its lock are skipped.
        return video != null && (video.membersLabel != null || contains(video.videoId));
    }

    public static boolean isHidden(Context context, Video video) {
        // A null context returns false before any preference is read.
        return context != null
                && isMembers(video)
                && MembersData.instance(context).isHidingEverywhere();
    }

    public static synchronized void resetForTesting() {
        sVideoIds.clear();
    }
}
