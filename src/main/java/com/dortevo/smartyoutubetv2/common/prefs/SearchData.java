package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class SearchData extends DataSaverBase {
    @SuppressLint("StaticFieldLeak")
    private static SearchData sInstance;

    private SearchData(Context context) {
        super(context, true, true);
    }

    public static SearchData instance(Context context) {
        if (sInstance == null) {
            sInstance = new SearchData(context.getApplicationContext());
        }

        return sInstance;
    }
}
