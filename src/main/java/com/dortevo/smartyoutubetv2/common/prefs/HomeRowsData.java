package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class HomeRowsData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static HomeRowsData sInstance;

    private HomeRowsData(Context context) {
        super(context, true, true);
    }

    public static HomeRowsData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HomeRowsData(context.getApplicationContext());
        }

        return sInstance;
    }
}
