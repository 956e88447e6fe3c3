package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;


public class InfoCardData extends DataSaverBase {
    private static final int SHOW = 0;
    @SuppressLint("StaticFieldLeak")
    private static InfoCardData sInstance;

    private InfoCardData(Context context) {
        super(context, null, true, true);
    }

    public static InfoCardData instance(Context context) {
        if (sInstance == null) {
            sInstance = new InfoCardData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isShowEnabled() {
        // Shown until the user turns them off.
        return getBoolean(SHOW, true);
    }

    public void setShowEnabled(boolean enabled) {
        setBoolean(SHOW, enabled);
    }
}
