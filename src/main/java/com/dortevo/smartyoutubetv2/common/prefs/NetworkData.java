package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class NetworkData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static NetworkData sInstance;

    private NetworkData(Context context) {
        super(context, true, true);
    }

    public static NetworkData instance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkData(context.getApplicationContext());
        }

        return sInstance;
    }
}
