package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class MainUIData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static MainUIData sInstance;

    private MainUIData(Context context) {
        super(context, true, true);
    }

    public static MainUIData instance(Context context) {
        if (sInstance == null) {
            sInstance = new MainUIData(context.getApplicationContext());
        }

        return sInstance;
    }
}
