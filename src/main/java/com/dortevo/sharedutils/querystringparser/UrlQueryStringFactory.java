package com.dortevo.sharedutils.querystringparser;

public final class UrlQueryStringFactory {
    private UrlQueryStringFactory() {
    }

    public static UrlQueryString parse(String url) {
        return new UrlQueryString(url);
    }
}
