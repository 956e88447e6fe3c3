package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.util.Arrays;
import java.util.List;

public class MembersData extends DataSaverBase {
    public static final int MODE_OFF = 0;
    public static final int MODE_HIDE_EVERYWHERE = 1;
    public static final int MODE_MEMBERSHIPS = 2;
    private static final int MODE = 0;
    private static final int CHANNEL_IDS = 1;
    @SuppressLint("StaticFieldLeak")
    private static MembersData sInstance;

    private MembersData(Context context) {
        super(context, null, true, true);
    }

    public static MembersData instance(Context context) {
        if (sInstance == null) {
            sInstance = new MembersData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * 0 off, 1 hide members-only videos everywhere, 2 show them only from the channels the
     * account is a member of.
     */
    public int getMode() {
        return getInt(MODE, MODE_OFF);
    }

    public void setMode(int mode) {
        setInt(MODE, mode);
    }

    public boolean isHidingEverywhere() {
        return getMode() == MODE_HIDE_EVERYWHERE;
    }

    /**
     * Keeps the channels the account is a member of; true when there is any.
     */
    public boolean onMembershipsRead(List<String> channelIds) {
        setString(CHANNEL_IDS, TextUtils.join(",", channelIds));
        return !channelIds.isEmpty();
    }

    public boolean isMemberOf(String channelId) {
        return channelId != null && Arrays.asList(TextUtils.split(getString(CHANNEL_IDS, ""), ",")).contains(channelId);
    }
}
