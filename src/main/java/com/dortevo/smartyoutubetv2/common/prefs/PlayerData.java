package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class PlayerData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static PlayerData sInstance;

    private PlayerData(Context context) {
        super(context, true, true);
    }

    public static PlayerData instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerData(context.getApplicationContext());
        }

        return sInstance;
    }
}
