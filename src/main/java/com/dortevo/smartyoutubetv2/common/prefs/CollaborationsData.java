package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

public class CollaborationsData extends SectionFilterData {
    @SuppressLint("StaticFieldLeak")
    private static CollaborationsData sInstance;

    private CollaborationsData(Context context) {
        super(context, "CollaborationsData");
    }

    public static CollaborationsData instance(Context context) {
        if (sInstance == null) {
            sInstance = new CollaborationsData(context.getApplicationContext());
        }

        return sInstance;
    }
}
