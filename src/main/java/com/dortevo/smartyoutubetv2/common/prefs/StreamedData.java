package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

public class StreamedData extends SectionFilterData {
    @SuppressLint("StaticFieldLeak")
    private static StreamedData sInstance;

    private StreamedData(Context context) {
        super(context, "StreamedData");
    }

    public static StreamedData instance(Context context) {
        if (sInstance == null) {
            sInstance = new StreamedData(context.getApplicationContext());
        }

        return sInstance;
    }
}
