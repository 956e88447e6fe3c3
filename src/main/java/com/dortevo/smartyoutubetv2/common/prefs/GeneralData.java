package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class GeneralData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static GeneralData sInstance;

    private GeneralData(Context context) {
        super(context, true, true);
    }

    public static GeneralData instance(Context context) {
        if (sInstance == null) {
            sInstance = new GeneralData(context.getApplicationContext());
        }

        return sInstance;
    }
}
