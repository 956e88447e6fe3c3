package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's preference store. Global data is kept under its key; profile data under the key and
 * the current profile (account) name, so each account has its own settings.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "app_prefs";
    private static final String PROFILE_NAME = "profile_name";
    private static final String WEB_PROXY_URI = "web_proxy_uri";
    @SuppressLint("StaticFieldLeak")
    private static AppPrefs sInstance;
    private final SharedPreferences mPrefs;
    private final List<ProfileChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public interface ProfileChangeListener {
        void onProfileChanged();

        /**
         * The sync wrote these data keys of the current profile (app and service store).
         */
        void onProfileDataSynced(Set<String> keys);
    }

    private AppPrefs(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        GlobalPreferences.instance(context);
    }

    public static synchronized AppPrefs instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPrefs(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Adding the same listener twice keeps one.
     */
    public void addListener(ProfileChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ProfileChangeListener listener) {
        mListeners.remove(listener);
    }

    public String getData(String key) {
        return mPrefs.getString(key, null);
    }

    public void setData(String key, String data) {
        mPrefs.edit().putString(key, data).apply();
    }

    public String getProfileData(String key) {
        return getData(getProfileKey(key));
    }

    public void setProfileData(String key, String data) {
        setData(getProfileKey(key), data);
    }

    public String getProfileName() {
        return mPrefs.getString(PROFILE_NAME, null);
    }

    /**
     * Switches the profile data to another account (null: no account) and tells the listeners.
     */
    public void setProfileName(String profileName) {
        if (Helpers.equals(profileName, getProfileName())) {
            return;
        }

        mPrefs.edit().putString(PROFILE_NAME, profileName).apply();

        for (ProfileChangeListener listener : mListeners) {
            listener.onProfileChanged();
        }
    }

    /**
     * Called after a sync wrote profile data, with every written key.
     */
    public void onProfileDataSynced(Set<String> keys) {
        for (ProfileChangeListener listener : mListeners) {
            listener.onProfileDataSynced(keys);
        }
    }

    public String getWebProxyUri() {
        return mPrefs.getString(WEB_PROXY_URI, null);
    }

    private String getProfileKey(String key) {
        String profileName = getProfileName();
        return profileName != null ? profileName + "_" + key : key;
    }
}
