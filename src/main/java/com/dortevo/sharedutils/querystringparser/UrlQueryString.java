package com.dortevo.sharedutils.querystringparser;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query of a url as ordered params that can be read and changed; toString() gives the url
 * back. Values are kept encoded as they came.
 */
public class UrlQueryString {
    private final String mBase;
    private final String mFragment;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    UrlQueryString(String url) {
        String rest = url != null ? url : "";
        int hash = rest.indexOf('#');
        mFragment = hash != -1 ? rest.substring(hash) : "";
        rest = hash != -1 ? rest.substring(0, hash) : rest;
        int question = rest.indexOf('?');
        mBase = question != -1 ? rest.substring(0, question) : rest;

        if (question != -1) {
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                mParams.put(equals != -1 ? pair.substring(0, equals) : pair, equals != -1 ? pair.substring(equals + 1) : "");
            }
        }
    }

    public String get(String key) {
        String value = mParams.get(key);
        return value != null ? Uri.decode(value) : null;
    }

    /**
     * A null value removes the param.
     */
    public void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, Uri.encode(value));
        }
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(mBase);
        String delim = "?";
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            url.append(delim).append(param.getKey()).append('=').append(param.getValue());
            delim = "&";
        }
        return url.append(mFragment).toString();
    }
}
