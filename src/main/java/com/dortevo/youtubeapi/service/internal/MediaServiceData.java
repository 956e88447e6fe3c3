package com.dortevo.youtubeapi.service.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service layer's own settings and kept values, global to all accounts, in the
 * {@link MediaServicePrefsKt#PREF_NAME} preferences.
 */
public class MediaServiceData {
    private static final String KEPT_AUTH_HEADER = "kept_auth_header";
    private static final String KEPT_TV_PO_TOKEN = "kept_tv_po_token";
    private static final String ACCOUNTS = "accounts";
    private static final String HIDDEN_CONTENT = "hidden_content";
    private static final String CLIENT_ORDER = "client_order";
    /** Player clients tried in this order when a response is unplayable. */
    private static final String DEFAULT_CLIENT_ORDER = "TVHTML5,WEB,ANDROID_VR";
    private static MediaServiceData sInstance;
    private final SharedPreferences mPrefs;

    private MediaServiceData(Context context) {
        mPrefs = context.getSharedPreferences(MediaServicePrefsKt.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static MediaServiceData instance() {
        if (sInstance == null) {
            sInstance = new MediaServiceData(GlobalPreferences.sInstance.getContext());
        }

        return sInstance;
    }

    public String getKeptAuthHeader() {
        return mPrefs.getString(KEPT_AUTH_HEADER, null);
    }

    public void setKeptAuthHeader(String header) {
        mPrefs.edit().putString(KEPT_AUTH_HEADER, header).apply();
    }

    public String getKeptTvPoToken() {
        return mPrefs.getString(KEPT_TV_PO_TOKEN, null);
    }

    public void setKeptTvPoToken(String token) {
        mPrefs.edit().putString(KEPT_TV_PO_TOKEN, token).apply();
    }

    /** The signed-in accounts as JSON (see YouTubeSignInService). */
    public String getAccounts() {
        return mPrefs.getString(ACCOUNTS, null);
    }

    public void setAccounts(String accounts) {
        mPrefs.edit().putString(ACCOUNTS, accounts).apply();
    }

    public boolean isContentHiddenInSettings(int content) {
        return (mPrefs.getInt(HIDDEN_CONTENT, 0) & content) == content;
    }

    public void setContentHidden(int content, boolean hidden) {
        int flags = mPrefs.getInt(HIDDEN_CONTENT, 0);
        mPrefs.edit().putInt(HIDDEN_CONTENT, hidden ? flags | content : flags & ~content).apply();
    }

    public List<String> getClientOrder() {
        return new ArrayList<>(Arrays.asList(mPrefs.getString(CLIENT_ORDER, DEFAULT_CLIENT_ORDER).split(",")));
    }
}
