/*
 * Holds one boolean, the mute setting, in a shared instance created on first request and read and
 * written by index through DataSaverBase.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class CensoredWordsData extends DataSaverBase {
    private static final int MUTE_INDEX = 0;
    private static CensoredWordsData sInstance;

    private CensoredWordsData(Context context) {
        super(context, true, true);
    }

    public static CensoredWordsData instance(Context context) {
        if (sInstance == null) {
            sInstance = new CensoredWordsData(context);
        }

        return sInstance;
    }


    public boolean isMuteEnabled() {
        // Falls back to getBoolean's default when nothing has been saved yet.
        return getBoolean(MUTE_INDEX);
    }

    public void setMuteEnabled(boolean enable) {
        setBoolean(MUTE_INDEX, enable);
    }

    /**
     * Drops the cached instance so the next instance() call builds a fresh one.
     */
    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
