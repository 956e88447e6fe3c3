package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * Network settings of this device (the same for every account).
 */
public class NetworkData extends DataSaverBase {
    private static final int CONSCRYPT = 0;
    @SuppressLint("StaticFieldLeak")
    private static NetworkData sInstance;

    private NetworkData(Context context) {
        super(context, null, true, false);
    }

    public static NetworkData instance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isConscryptEnabled() {
        return getBoolean(CONSCRYPT, false);
    }
}
