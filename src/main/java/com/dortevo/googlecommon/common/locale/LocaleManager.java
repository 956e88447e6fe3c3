package com.dortevo.googlecommon.common.locale;

import java.util.Locale;

/**
 * The language and country the service is asked for: the device's locale.
 */
public class LocaleManager {
    private static LocaleManager sInstance;

    private LocaleManager() {
    }

    public static synchronized LocaleManager instance() {
        if (sInstance == null) {
            sInstance = new LocaleManager();
        }

        return sInstance;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
