package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * The old-videos content filter of the account; the browse screen listens to its changes.
 */
public class OldVideosData extends DataSaverBase {

    @SuppressLint("StaticFieldLeak")
    private static OldVideosData sInstance;

    private OldVideosData(Context context) {
        super(context, null, true, true);
    }

    public static OldVideosData instance(Context context) {
        if (sInstance == null) {
            sInstance = new OldVideosData(context.getApplicationContext());
        }

        return sInstance;
    }
}
