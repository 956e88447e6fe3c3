package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class MembersData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static MembersData sInstance;

    private MembersData(Context context) {
        super(context, true, true);
    }

    public static MembersData instance(Context context) {
        if (sInstance == null) {
            sInstance = new MembersData(context.getApplicationContext());
        }

        return sInstance;
    }
}
