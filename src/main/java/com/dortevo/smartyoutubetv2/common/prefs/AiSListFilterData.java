package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class AiSListFilterData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static AiSListFilterData sInstance;

    private AiSListFilterData(Context context) {
        super(context, true, true);
    }

    public static AiSListFilterData instance(Context context) {
        if (sInstance == null) {
            sInstance = new AiSListFilterData(context.getApplicationContext());
        }

        return sInstance;
    }
}
