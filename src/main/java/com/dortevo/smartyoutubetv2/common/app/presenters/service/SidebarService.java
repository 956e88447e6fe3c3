package com.dortevo.smartyoutubetv2.common.app.presenters.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The browse sidebar's own sections (channel and playlist groups pinned to it), kept under the
 * synced key "sidebar_data". Null from {@link #peekInstance()} until the sidebar makes it.
 */
public class SidebarService {
    private static SidebarService sInstance;

    public static SidebarService peekInstance() {
        return sInstance;
    }

    /**
     * Moves pinned group sections to the ids the given lookups give for their groups.
     * @return old section id to new section id, for the sections that moved
     */
    public Map<Integer, Integer> normalizeGroupIds(Function<String, String> channelGroupId, Function<String, String> playlistGroupId) {
        return new HashMap<>();
    }
}
