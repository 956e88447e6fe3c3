package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class InfoCardData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static InfoCardData sInstance;

    private InfoCardData(Context context) {
        super(context, true, true);
    }

    public static InfoCardData instance(Context context) {
        if (sInstance == null) {
            sInstance = new InfoCardData(context.getApplicationContext());
        }

        return sInstance;
    }
}
