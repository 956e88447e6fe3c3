package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels the account blocked, as (channel id, channel name) entries. An entry may lack a
 * real id while its id is looked up; then its name stands for it.
 */
public class BlockedChannelData extends DataSaverBase {
    private static final int CHANNELS = 0;
    @SuppressLint("StaticFieldLeak")
    private static BlockedChannelData sInstance;
    private List<Channel> mChannels;

    private static final class Channel {
        final String id;
        final String name;

        Channel(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Ids decide when both sides have one; otherwise the names do.
         */
        boolean matches(String channelId, String channelName) {
            if (id != null && channelId != null) {
                return id.equals(channelId);
            }
            return name != null && name.equals(channelName);
        }
    }

    private BlockedChannelData(Context context) {
        super(context, "blocked_channel_data", true, true);
        setOnChange(() -> mChannels = null);
    }

    public static BlockedChannelData instance(Context context) {
        if (sInstance == null) {
            sInstance = new BlockedChannelData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * A real channel id: "UC" and 22 more characters.
     */
    public static boolean isChannelId(String channelId) {
        return channelId != null && channelId.length() == 24 && channelId.startsWith("UC");
    }

    public boolean hasChannelIds() {
        return !isEmpty();
    }

    public boolean isEmpty() {
        return getChannels().isEmpty();
    }

    public int getChannelCount() {
        return getChannels().size();
    }

    /**
     * The entries as (id, name) pairs, in the order they were blocked.
     */
    public List<Pair<String, String>> getChannelList() {
        List<Pair<String, String>> result = new ArrayList<>();
        for (Channel channel : getChannels()) {
            result.add(new Pair<>(channel.id, channel.name));
        }
        return result;
    }

    public boolean containsChannel(String channelId, String channelName) {
        for (Channel channel : getChannels()) {
            if (channel.matches(channelId, channelName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an entry has this id or this name, so a lookup of the real id may match it.
     */
    public boolean mayContainChannel(String channelId, String channelName) {
        for (Channel channel : getChannels()) {
            if (channelId != null && channelId.equals(channel.id) || channelName != null && channelName.equals(channel.name)) {
                return true;
            }
        }
        return false;
    }

    public void addChannel(String channelId, String channelName) {
        if (Helpers.allNulls(channelId, channelName) || containsChannel(channelId, channelName)) {
            return;
        }
        List<Channel> channels = new ArrayList<>(getChannels());
        channels.add(new Channel(channelId, channelName));
        persist(channels);
    }

    /**
     * Gives the entries of this name their real id.
     */
    public void setChannelId(String channelName, String channelId) {
        if (channelName == null || !isChannelId(channelId)) {
            return;
        }
        List<Channel> channels = new ArrayList<>();
        for (Channel channel : getChannels()) {
            channels.add(channelName.equals(channel.name) ? new Channel(channelId, channelName) : channel);
        }
        persist(channels);
    }

    public void removeChannel(String channelId, String channelName) {
        List<Channel> channels = new ArrayList<>();
        for (Channel channel : getChannels()) {
            if (!channel.matches(channelId, channelName)) {
                channels.add(channel);
            }
        }
        if (channels.size() != getChannels().size()) {
            persist(channels);
        }
    }

    private synchronized List<Channel> getChannels() {
        if (mChannels == null) {
            List<Channel> channels = new ArrayList<>();
            String[] entries = Helpers.splitObj(getString(CHANNELS, null));
            for (int i = 0; entries != null && i + 1 < entries.length; i += 2) {
                channels.add(new Channel(Helpers.parseStr(entries[i]), Helpers.parseStr(entries[i + 1])));
            }
            mChannels = channels;
        }
        return mChannels;
    }

    private void persist(List<Channel> channels) {
        List<String> entries = new ArrayList<>();
        for (Channel channel : channels) {
            entries.add(channel.id);
            entries.add(channel.name);
        }
        setString(CHANNELS, entries.isEmpty() ? null : Helpers.mergeObj(entries.toArray()));
    }
}
