package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class BlockedChannelData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static BlockedChannelData sInstance;

    private BlockedChannelData(Context context) {
        super(context, true, true);
    }

    public static BlockedChannelData instance(Context context) {
        if (sInstance == null) {
            sInstance = new BlockedChannelData(context.getApplicationContext());
        }

        return sInstance;
    }
}
