package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.providers.channelgroup;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.youtubeapi.channelgroups.ChannelGroupServiceImpl;

/**
 * The app's side of the channel groups kept by the service layer ({@link ChannelGroupServiceImpl}).
 */
public class ChannelGroupServiceWrapper {
    private static ChannelGroupServiceWrapper sInstance;

    private ChannelGroupServiceWrapper() {
    }

    public static ChannelGroupServiceWrapper instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelGroupServiceWrapper();
        }

        return sInstance;
    }

    public ItemGroup findChannelGroupById(String groupId) {
        return ChannelGroupServiceImpl.findChannelGroupById(groupId);
    }

    /** A channel of any group, found by its id, or by its name when either side has no id. */
    public boolean containsChannel(String channelId, String channelName) {
        for (ItemGroup group : ChannelGroupServiceImpl.getChannelGroups()) {
            for (ItemGroup.Item item : group.getItems()) {
                boolean byId = channelId != null && item.getChannelId() != null;
                if (byId ? channelId.equals(item.getChannelId()) : channelName != null && channelName.equalsIgnoreCase(item.getTitle())) {
                    return true;
                }
            }
        }
        return false;
    }
}
