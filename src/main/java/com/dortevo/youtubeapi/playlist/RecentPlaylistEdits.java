/*
 * Remembers, for each playlist and video pair, whether the video was last added or removed, and
 * marks matching playlist entries as selected or not. put returns an Edit token that undo needs,
 * so an older undo cannot erase a newer edit. get returns null when no edit is stored.
 */
package com.dortevo.youtubeapi.playlist;

import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.youtubeapi.playlist.impl.YouTubePlaylistInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps recent add/remove edits per playlist and video in memory so they can be reapplied
 * to playlist responses.
 */
final class RecentPlaylistEdits {
    private final Map<String, Edit> mEdits = new ConcurrentHashMap<>();

    static final class Edit {
        private final boolean mIsAdded;

        private Edit(boolean isAdded) {
            mIsAdded = isAdded;
        }
    }

    Edit put(String playlistId, String videoId, boolean isAdded) {
        Edit edit = new Edit(isAdded);

        mEdits.put(getKey(playlistId, videoId), edit);
        return edit;
    }

    /**
     * Removes the edit only if it is still the one stored for this playlist and video.
     */
    void undo(String playlistId, String videoId, Edit edit) {
        // Edit does not override equals, so this removes only the exact Edit object that put
        // returned.
        mEdits.remove(getKey(playlistId, videoId), edit);
    }

    Boolean get(String playlistId, String videoId) {
        Edit edit = mEdits.get(getKey(playlistId, videoId));

        return edit != null ? edit.mIsAdded : null;
    }

    void apply(List<PlaylistInfo> playlists, String videoId) {
        if (playlists == null) {
            return;
        }

        for (PlaylistInfo playlist : playlists) {
            Boolean isVideoAdded = get(playlist.getPlaylistId(), videoId);
            // Entries of other PlaylistInfo types are left unchanged.
            if (isVideoAdded != null && playlist instanceof YouTubePlaylistInfo) {
                ((YouTubePlaylistInfo) playlist).setSelected(isVideoAdded);
            }
        }
    }

    void forgetAdded(String playlistId) {
        // An empty video id gives the prefix "PL1|" for playlist "PL1", which matches every video
        // key of that playlist.
        String keyPrefix = getKey(playlistId, "");

        // Removal edits are kept and only added edits are dropped.
        Helpers.removeIf(mEdits.entrySet(), edit -> edit.getKey().startsWith(keyPrefix) && edit.getValue().mIsAdded);
    }

    void clear() {
        mEdits.clear();
    }

    private static String getKey(String playlistId, String videoId) {
        // For example, "PL1" and "abc" give "PL1|abc".
        return playlistId + "|" + videoId;
    }
}
