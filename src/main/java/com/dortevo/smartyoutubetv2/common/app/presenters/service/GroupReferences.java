/*
 * Keeps stored group references in step with the groups that currently exist, re-running after a
 * profile change or after a sync of channel or playlist group data. One app-wide instance
 * registers itself with AppPrefs when created, and each callback queues a single update to run
 * later. The update gives two id lookup functions to the home rows, sidebar and general settings.
 * The sidebar returns a map of sections, which is passed to general settings and, if not empty, to
 * hidden videos.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.providers.channelgroup.ChannelGroupServiceWrapper;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.HiddenVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.HomeRowsData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.ServiceProfileData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Makes references to the groups synced
 */
public final class GroupReferences implements AppPrefs.ProfileChangeListener {
    private static final String TAG = GroupReferences.class.getSimpleName();
    private final Context mContext;
    /**
     * Kept as one object so post can remove an update already queued before queueing it again.
     */
    private final Runnable mUpdate = this::update;
    @SuppressLint("StaticFieldLeak")
    private static GroupReferences sInstance;

    private GroupReferences(Context context) {
        mContext = context;
        AppPrefs.instance(context).addListener(this);
    }

    public static GroupReferences instance(Context context) {
        if (sInstance == null) {
            // The application context is stored because the static instance outlives any activity.
            sInstance = new GroupReferences(context.getApplicationContext());
        }

        return sInstance;
    }

    public void update() {
        try {
            updateInt();
        } catch (RuntimeException e) {
            Log.e(TAG, "Updating the references to the groups: %s", e);
        }
    }

    private void updateInt() {
        Function<String, String> findChannelGroupId = groupId -> {
            // Finds existing channel group by id and takes its id again...
            ItemGroup channelGroup = ChannelGroupServiceWrapper.instance(mContext).findChannelGroupById(groupId);
            // Yields null when no channel group with that id exists.
            return channelGroup != null ? channelGroup.getId() : null;
        };
        Function<String, String> findPlaylistGroupId = ServiceProfileData::playlistGroupId;

        // A null holder is skipped, and without a sidebar the sections map stays null.
        HomeRowsData homeRowsData = HomeRowsData.peekInstance();
        if (homeRowsData != null) {
            homeRowsData.normalizeChannelGroupIds(findChannelGroupId);
        }

        SidebarService sidebarService = SidebarService.peekInstance();
        Map<Integer, Integer> sections = null;
        if (sidebarService != null) {
            sections = sidebarService.normalizeGroupIds(findChannelGroupId, findPlaylistGroupId);
        }

        // General settings are always normalized, with an empty map when the sidebar gave no
        // sections.
        GeneralData.instance(mContext).normalizeGroupIds(
                findChannelGroupId, findPlaylistGroupId, sections != null ? sections : Collections.emptyMap());

        if (sections != null && !sections.isEmpty()) {
            HiddenVideosData.instance(mContext).moveSections(sections);
        }
    }

    @Override
    public void onProfileChanged() {
        post();
    }

    @Override
    public void onProfileDataSynced(Set<String> settings) {
        // Other synced settings don't change group ids, so they queue no update.
        if (settings.contains("channel_group_data") ||
                settings.contains("playlist_group_data")) {
            post();
        }
    }

    private void post() {
        // Removing first merges several quick callbacks into one pending update.
        Utils.removeCallbacks(mUpdate);
        Utils.post(mUpdate);
    }
}
