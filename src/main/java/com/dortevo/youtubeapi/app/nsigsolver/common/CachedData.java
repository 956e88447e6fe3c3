package com.dortevo.youtubeapi.app.nsigsolver.common;

/**
 * One entry of the {@link CacheService}: its text and the version it was written for.
 */
public class CachedData {
    private final String mCode;
    private final String mVersion;

    public CachedData(String code, String version) {
        mCode = code;
        mVersion = version;
    }

    public String getCode() {
        return mCode;
    }

    public String getVersion() {
        return mVersion;
    }
}
