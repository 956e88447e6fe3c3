package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * The kinds of content hidden in the sections, as a bit set of content flags.
 */
public class HideContentData extends DataSaverBase {
    private static final int HIDDEN_FLAGS = 0;
    @SuppressLint("StaticFieldLeak")
    private static HideContentData sInstance;

    private HideContentData(Context context) {
        super(context, "hide_content_data", true, true);
    }

    public static HideContentData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HideContentData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Whether all the bits of the flag are hidden.
     */
    public boolean isContentHidden(int flag) {
        return (getInt(HIDDEN_FLAGS, 0) & flag) == flag;
    }

    public void setContentHidden(int flag, boolean hidden) {
        int flags = getInt(HIDDEN_FLAGS, 0);
        setInt(HIDDEN_FLAGS, hidden ? flags | flag : flags & ~flag);
    }
}
