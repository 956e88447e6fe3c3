/*
 * Remembers, per channel, which filters the user has exempted that channel from, as a bitmask of
 * the FILTER_ flags. The list lives in profile data under one key. It is parsed on creation,
 * parsed again whenever the profile changes or that key is synced, and written back after every
 * change. Updates build a new list and swap it into the volatile field, so readers always see a
 * whole, unmodifiable list.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.util.Pair;

import com.dortevo.sharedutils.helpers.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FilterExclusionData implements AppPrefs.ProfileChangeListener {
    public static final int FILTER_COLLABORATIONS = 1;
    public static final int FILTER_WATCH_LATER = 2;
    public static final int FILTER_STREAMED = 4;
    /**
     * The flags are distinct powers of two, so several can be ORed into one mask.
     */
    public static final int[] FILTERS = {FILTER_COLLABORATIONS, FILTER_WATCH_LATER, FILTER_STREAMED};
    static final String FILTER_EXCLUSION_DATA = "filter_exclusion_data";
    private static FilterExclusionData sInstance;
    private final AppPrefs mPrefs;
    /**
     * Replaced rather than changed in place; starts empty so lookups work before restoreState
     * runs.
     */
    private volatile List<Channel> mChannels = Collections.emptyList();

    private static class Channel {
        final String channelId;
        final String channelName;
        final int filters;

        Channel(String channelId, String channelName, int filters) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.filters = filters;
        }

        /**
         * Expects exactly three fields: id, name and filters. A different field count, zero
         * filters, or both id and name missing all yield null.
         */
        static Channel fromString(String data) {
            String[] split = Helpers.splitObj(data);
            if (split != null && split.length == 3) {
                Channel channel = new Channel(
                        Helpers.parseStr(split[0]),
                        Helpers.parseStr(split[1]),
                        Helpers.parseInt(split, 2, 0));
                if (channel.isEmpty()) {
                    return null;
                }
                return channel;
            }
            return null;
        }

        boolean isEmpty() {
            return filters == 0
                    || Helpers.allNulls(channelId, channelName);
        }

        /**
         * Ids decide whenever both sides have one; otherwise the names are compared. Example: an
         * entry with a null id and name "X" matches ("abc", "X"), but an entry with id "def" and
         * name "X" does not.
         */
        boolean isSame(String id, String name) {
            if (channelId != null && id != null) {
                return channelId.equals(id);
            }
            if (channelName != null) {
                return channelName.equals(name);
            }
            return false;
        }

        @Override
        public String toString() {
            return Helpers.mergeObj(channelId, channelName, filters);
        }
    }

    private FilterExclusionData(Context context) {
        // Registering as a listener makes profile switches and syncs of this key reload the list.
        mPrefs = AppPrefs.instance(context);
        mPrefs.addListener(this);

        restoreState();
    }

    public static FilterExclusionData instance(Context context) {
        if (sInstance == null) {
            sInstance = new FilterExclusionData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isExcluded(int filter, String channelId, String channelName) {
        Channel channel = findChannel(mChannels, channelId, channelName);
        return channel != null && (channel.filters & filter) != 0;
    }

    /**
     * When the caller passes a null id or name, the missing key is filled from the existing entry,
     * so the stored entry keeps both keys. Example: an entry ("abc", "X", 1) and
     * setExcluded(FILTER_STREAMED, null, "X", true) give ("abc", "X", 5) in the same position.
     */
    public void setExcluded(int filter, String channelId, String channelName, boolean excluded) {
        if (Helpers.allNulls(channelId, channelName)) {
            return;
        }

        List<Channel> siblings = new ArrayList<>(mChannels);

        Channel channel = findChannel(siblings, channelId, channelName);
        int origFilters = channel != null ? channel.filters : 0;
        int newFilters = excluded ? origFilters | filter : origFilters & ~filter;
        // Nothing is saved when an existing entry already has exactly the requested bits.
        if (channel != null && newFilters == origFilters) {
            return;
        }

        // The index is taken before removal so the updated entry goes back into the same slot; -1
        // means the entry is new and is added last.
        int index = siblings.indexOf(channel);

        if (channel != null) {
            siblings.remove(channel);
            if (channelId == null) {
                channelId = channel.channelId;
            }
            if (channelName == null) {
                channelName = channel.channelName;
            }
        }

        Channel newChannel = new Channel(channelId, channelName, newFilters);

        // Clearing the last bit leaves filters at 0, so the entry is dropped instead of being put
        // back.
        if (!newChannel.isEmpty()) {
            siblings.add(index == -1 ? siblings.size() : index, newChannel);
        }

        mChannels = Collections.unmodifiableList(siblings);

        persistState();
    }

    /**
     * Returns every channel that shares at least one bit with filter, as (id, name) pairs. They
     * are sorted case-insensitively by name, or by id where the name is null.
     */
    public List<Pair<String, String>> getChannels(int filter) {
        List<Channel> matches = new ArrayList<>();
        for (Channel channel : mChannels) {
            if ((channel.filters & filter) != 0) {
                matches.add(channel);
            }
        }
        Collections.sort(matches, (a, b) -> Helpers.compareToIgnoreCase(getTitle(a), getTitle(b)));
        List<Pair<String, String>> result = new ArrayList<>();
        for (Channel channel : matches) {
            result.add(new Pair<>(channel.channelId, channel.channelName));
        }
        return result;
    }

    private static String getTitle(Channel channel) {
        return channel.channelName != null ? channel.channelName : channel.channelId;
    }

    private static Channel findChannel(List<Channel> channels, String channelId, String channelName) {
        if (Helpers.allNulls(channelId, channelName)) {
            return null;
        }
        for (Channel channel : channels) {
            if (channel.isSame(channelId, channelName)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Reads the current profile's stored string into a fresh unmodifiable list, replacing whatever
     * was loaded before.
     */
    private void restoreState() {
        List<Channel> channels = Helpers.parseList(
                Helpers.splitData(mPrefs.getProfileData(FILTER_EXCLUSION_DATA)), 0, Channel::fromString);
        mChannels = Collections.unmodifiableList(channels);
    }

    private void persistState() {
        mPrefs.setProfileData(FILTER_EXCLUSION_DATA, Helpers.mergeData(mChannels));
    }

    @Override
    public void onProfileChanged() {
        restoreState();
    }

    @Override
    public void onProfileDataSynced(Set<String> keys) {
        // Syncs of other keys are ignored, so the list is re-read only when its own key changed.
        if (!keys.contains(FILTER_EXCLUSION_DATA)) {
            return;
        }
        onProfileChanged();
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
