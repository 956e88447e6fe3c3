package com.dortevo.googlecommon.common.locale;

import java.util.Locale;

/**
 * The language and country the service is asked for: the device's locale unless set.
 */
public class LocaleManager {
    private static LocaleManager sInstance;
    private String mLanguage;
    private String mCountry;

    private LocaleManager() {
    }

    public static synchronized LocaleManager instance() {
        if (sInstance == null) {
            sInstance = new LocaleManager();
        }

        return sInstance;
    }

    public String getLanguage() {
        return mLanguage != null ? mLanguage : Locale.getDefault().getLanguage();
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getCountry() {
        return mCountry != null ? mCountry : Locale.getDefault().getCountry();
    }

    public void setCountry(String country) {
        mCountry = country;
    }
}
