package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class HideContentData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static HideContentData sInstance;

    private HideContentData(Context context) {
        super(context, true, true);
    }

    public static HideContentData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HideContentData(context.getApplicationContext());
        }

        return sInstance;
    }
}
