package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class OldVideosData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static OldVideosData sInstance;

    private OldVideosData(Context context) {
        super(context, true, true);
    }

    public static OldVideosData instance(Context context) {
        if (sInstance == null) {
            sInstance = new OldVideosData(context.getApplicationContext());
        }

        return sInstance;
    }
}
