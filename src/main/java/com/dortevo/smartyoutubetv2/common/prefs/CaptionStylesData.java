/*
 * Stores a three-state caption mode: default until the user chooses, then on or off. An explicit
 * choice decides isEnabled outright. The default mode defers to the caller's selection and to the
 * system captioning setting read from CaptioningManager.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.view.accessibility.CaptioningManager;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class CaptionStylesData extends DataSaverBase {
    private static final int MODE_INDEX = 0;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_OFF = 2;
    private static CaptionStylesData sInstance;
    /**
     * Application context, so the shared instance never holds an Activity.
     */
    private final Context mContext;

    private CaptionStylesData(Context context) {
        super(context, true, true);
        mContext = context.getApplicationContext();
    }

    public static CaptionStylesData instance(Context context) {
        if (sInstance == null) {
            sInstance = new CaptionStylesData(context);
        }

        return sInstance;
    }

    /**
     * Only an explicit off returns false; the untouched default mode still counts as applied.
     */
    public boolean isApplied() {
        return getInt(MODE_INDEX, MODE_DEFAULT) != MODE_OFF;
    }

    public boolean isEnabled(boolean selected) {
        int mode = getInt(MODE_INDEX, MODE_DEFAULT);
        // Example: after setEnabled(false) the mode is 2, so this returns false even when selected
        // is true.
        if (mode != MODE_DEFAULT) {
            return mode == MODE_ON;
        }

        return selected || isSystemCaptionsEnabled();
    }

    public void setEnabled(boolean enable) {
        setInt(MODE_INDEX, enable ? MODE_ON : MODE_OFF);
    }

    private boolean isSystemCaptionsEnabled() {
        CaptioningManager manager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        // A missing captioning service counts as disabled.
        return manager != null && manager.isEnabled();
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
