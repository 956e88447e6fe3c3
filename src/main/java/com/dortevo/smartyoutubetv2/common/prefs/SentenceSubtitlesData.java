package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;


public class SentenceSubtitlesData extends DataSaverBase {
    private static final int ENABLED = 0;
    @SuppressLint("StaticFieldLeak")
    private static SentenceSubtitlesData sInstance;

    private SentenceSubtitlesData(Context context) {
        super(context, null, true, true);
    }

    public static SentenceSubtitlesData instance(Context context) {
        if (sInstance == null) {
            sInstance = new SentenceSubtitlesData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isEnabled() {
        return getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        setBoolean(ENABLED, enabled);
    }
}
