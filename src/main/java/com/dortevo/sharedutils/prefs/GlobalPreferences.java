package com.dortevo.sharedutils.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences shared by the libraries and the app, kept in SharedPreferences. Holds the DNS
 * choice that PreferredDns reads on every lookup.
 */
public class GlobalPreferences {
    private static final String PREFS_NAME = "global_prefs";
    private static final String PREFERRED_DNS_TYPE = "preferred_dns_type";
    private static final String PREFERRED_DNS_PROTOCOL = "preferred_dns_protocol";
    private static final String CUSTOM_DOH_URL = "custom_doh_url";
    private static final String CUSTOM_DNS_PRIMARY = "custom_dns_primary";
    private static final String CUSTOM_DNS_SECONDARY = "custom_dns_secondary";
    /**
     * Null until instance() has run once.
     */
    @SuppressLint("StaticFieldLeak")
    public static GlobalPreferences sInstance;
    private final SharedPreferences mPrefs;
    private final Context mContext;

    private GlobalPreferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GlobalPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new GlobalPreferences(context.getApplicationContext());
        }

        return sInstance;
    }

    /** The application context the preferences were made with. */
    public Context getContext() {
        return mContext;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * 0 system, 1 system with IPv4 first, 2 Google, 3 Cloudflare, 4 Quad9, 5 AdGuard, 6 custom.
     */
    public int getPreferredDnsType() {
        return mPrefs.getInt(PREFERRED_DNS_TYPE, 0);
    }

    public void setPreferredDnsType(int type) {
        mPrefs.edit().putInt(PREFERRED_DNS_TYPE, type).apply();
    }

    /**
     * 0 plain DNS, 1 DNS over HTTPS.
     */
    public int getPreferredDnsProtocol() {
        return mPrefs.getInt(PREFERRED_DNS_PROTOCOL, 0);
    }

    public void setPreferredDnsProtocol(int protocol) {
        mPrefs.edit().putInt(PREFERRED_DNS_PROTOCOL, protocol).apply();
    }

    public String getCustomDohUrl() {
        return mPrefs.getString(CUSTOM_DOH_URL, null);
    }

    public void setCustomDohUrl(String url) {
        mPrefs.edit().putString(CUSTOM_DOH_URL, url).apply();
    }

    public String getCustomDnsPrimary() {
        return mPrefs.getString(CUSTOM_DNS_PRIMARY, null);
    }

    public void setCustomDnsPrimary(String address) {
        mPrefs.edit().putString(CUSTOM_DNS_PRIMARY, address).apply();
    }

    public String getCustomDnsSecondary() {
        return mPrefs.getString(CUSTOM_DNS_SECONDARY, null);
    }

    public void setCustomDnsSecondary(String address) {
        mPrefs.edit().putString(CUSTOM_DNS_SECONDARY, address).apply();
    }
}
