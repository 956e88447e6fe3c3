/*
 * Hides a video when hiding is switched on for the given area and either its channel or one of
 * the collaborating authors parsed from its channel name is in the channel groups. The
 * collaborator check runs only for names that CollaborationManager treats as candidates, and is
 * skipped when its cached result is false.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.providers.channelgroup.ChannelGroupServiceWrapper;
import com.dortevo.smartyoutubetv2.common.prefs.ChannelGroupFilterData;

/**
 * Decides whether a video is hidden because its channel (or one of its collaborators) is contained
 * in the channel groups, when hiding is enabled for the given area in {@link ChannelGroupFilterData}.
 */
public final class ChannelGroupFilter {
    private ChannelGroupFilter() {
    }

    /**
     * @param area        id of the area (such as a section id) to check the hidden state for
     * @param channelId   video channel id (optional)
     * @param channelName video channel name
     * @return true when the video must be hidden
     */
    public static boolean isHidden(Context context, int area, String channelId, String channelName) {
        // With hiding off for this area, nothing is hidden and the groups are never read.
        if (!ChannelGroupFilterData.instance(context).isHidden(area)) {
            return false;
        }

        ChannelGroupServiceWrapper wrapper = ChannelGroupServiceWrapper.instance(context);

        // A grouped channel is hidden.
        if (wrapper.containsChannel(channelId, channelName)) {
            return true;
        }

        // Collaborations with a grouped channel are hidden too.
        if (CollaborationManager.isCandidate(channelName)
                && !Boolean.FALSE.equals(CollaborationManager.instance(context).getCachedResult(channelName))) {
            // An unknown cached result (not false) still lets the split names be checked; each
            // name is matched by name only.
            for (String author : CollaborationManager.getChannelNames(channelName)) {
                if (wrapper.containsChannel(null, author)) {
                    return true;
                }
            }
        }

        return false;
    }
}
