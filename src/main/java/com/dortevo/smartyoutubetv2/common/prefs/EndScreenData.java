/*
 * Stores a single show flag for the end screen in a shared instance, read and written by index
 * through DataSaverBase.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class EndScreenData extends DataSaverBase {
    private static final int SHOW_INDEX = 0;
    private static EndScreenData sInstance;

    private EndScreenData(Context context) {
        super(context, true, true);
    }

    public static EndScreenData instance(Context context) {
        if (sInstance == null) {
            sInstance = new EndScreenData(context);
        }

        return sInstance;
    }

    public boolean isShowEnabled() {
        // Defaults to true, so the end screen stays shown until the user turns it off.
        return getBoolean(SHOW_INDEX, true);
    }

    public void setShowEnabled(boolean enable) {
        setBoolean(SHOW_INDEX, enable);
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
