package com.dortevo.appupdatechecker2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds whether the app looks for updates by itself. The listener given is not kept.
 */
public class AppUpdateChecker {
    private static final String PREFS_NAME = "app_update_checker";
    private static final String UPDATE_CHECK_ENABLED = "update_check_enabled";
    private final SharedPreferences mPrefs;

    public interface Listener {
        void onUpdateFound(String versionName, String pageUrl);
    }

    public AppUpdateChecker(Context context, Listener listener) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isUpdateCheckEnabled() {
        return mPrefs.getBoolean(UPDATE_CHECK_ENABLED, true);
    }

    public void setUpdateCheckEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(UPDATE_CHECK_ENABLED, enabled).apply();
    }
}
