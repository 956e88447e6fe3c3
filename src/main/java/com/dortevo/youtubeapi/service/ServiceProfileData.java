package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.youtubeapi.playlistgroups.PlaylistGroupServiceImpl;

/**
 * The service's data kept for the selected profile, as far as the app looks it up here: its
 * playlist groups.
 */
public final class ServiceProfileData {
    private ServiceProfileData() {
    }

    /** The id of the playlist group with that id, or null when the profile has none. */
    public static String playlistGroupId(String groupId) {
        ItemGroup group = PlaylistGroupServiceImpl.findPlaylistGroupById(groupId);
        return group != null ? group.getId() : null;
    }
}
