package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class HiddenVideosData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static HiddenVideosData sInstance;

    private HiddenVideosData(Context context) {
        super(context, true, true);
    }

    public static HiddenVideosData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HiddenVideosData(context.getApplicationContext());
        }

        return sInstance;
    }
}
