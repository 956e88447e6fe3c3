package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;

/**
 * The kinds of content hidden in the sections, as a bit set of content flags, kept in the
 * account's synced data. The service reads them from its own store
 * (MediaServiceData.isContentHiddenInSettings), so every change, local or synced, is written
 * through to it.
 */
public class HideContentData extends DataSaverBase {
    private static final int HIDDEN_FLAGS = 0;
    @SuppressLint("StaticFieldLeak")
    private static HideContentData sInstance;

    private HideContentData(Context context) {
        super(context, "hide_content_data", true, true);
        setOnChange(this::writeThrough);
        writeThrough();
    }

    public static HideContentData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HideContentData(context.getApplicationContext());
        }

        return sInstance;
    }

    public void setContentHidden(int flag, boolean hidden) {
        int flags = getInt(HIDDEN_FLAGS, 0);
        setInt(HIDDEN_FLAGS, hidden ? flags | flag : flags & ~flag);
    }

    private void writeThrough() {
        MediaServiceData serviceData = MediaServiceData.instance();
        serviceData.setContentHidden(~0, false);
        serviceData.setContentHidden(getInt(HIDDEN_FLAGS, 0), true);
    }
}
