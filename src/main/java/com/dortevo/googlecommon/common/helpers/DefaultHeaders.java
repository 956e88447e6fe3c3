package com.dortevo.googlecommon.common.helpers;

public final class DefaultHeaders {
    /**
     * The user agent of the app's own requests (captions, media hosts).
     */
    public static final String APP_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private DefaultHeaders() {
    }
}
