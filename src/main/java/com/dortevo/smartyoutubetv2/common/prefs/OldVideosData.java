package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The old-videos content filter of the account (videos published a year ago or earlier); the
 * browse screen listens to its changes.
 */
public class OldVideosData extends SectionFilterData {
    @SuppressLint("StaticFieldLeak")
    private static OldVideosData sInstance;

    private OldVideosData(Context context) {
        super(context, "OldVideosData");
    }

    public static OldVideosData instance(Context context) {
        if (sInstance == null) {
            sInstance = new OldVideosData(context.getApplicationContext());
        }

        return sInstance;
    }
}
