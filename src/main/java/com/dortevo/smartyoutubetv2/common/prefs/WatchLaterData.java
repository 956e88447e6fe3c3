package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

public class WatchLaterData extends SectionFilterData {
    @SuppressLint("StaticFieldLeak")
    private static WatchLaterData sInstance;

    private WatchLaterData(Context context) {
        super(context, "WatchLaterData");
    }

    public static WatchLaterData instance(Context context) {
        if (sInstance == null) {
            sInstance = new WatchLaterData(context.getApplicationContext());
        }

        return sInstance;
    }
}
