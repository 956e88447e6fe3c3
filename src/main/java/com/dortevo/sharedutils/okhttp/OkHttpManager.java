package com.dortevo.sharedutils.okhttp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the program's one OkHttp client. Its names resolve through the user's DNS choice
 * (PreferredDns) with IPv6 answers dropped where IPv6 doesn't work (Ipv6CheckDns); each call
 * started inside a RequestScope is registered with it, so the scope can cancel it.
 */
public class OkHttpManager {
    private static final long TIMEOUT_MS = 20_000;
    private static OkHttpManager sInstance;
    private final OkHttpClient mClient;

    private OkHttpManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .dns(new Ipv6CheckDns(new PreferredDns()))
                .eventListenerFactory(call -> new ScopeListener())
                .build();
    }

    public static synchronized OkHttpManager instance() {
        if (sInstance == null) {
            sInstance = new OkHttpManager();
        }

        return sInstance;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * The caller closes the response.
     */
    public Response doGetRequest(String url, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        return mClient.newCall(request.build()).execute();
    }

    /**
     * Whether the client leaves IPv6 out (the same flag as Ipv6CheckDns).
     */
    public static boolean isIpv6Disabled() {
        return Ipv6CheckDns.isIpv6Disabled();
    }

    /**
     * Registers the call with the scope current on the thread that starts it (execute or
     * enqueue).
     */
    private static class ScopeListener extends EventListener {
        @Override
        public void callStart(Call call) {
            RequestScope scope = RequestScope.current();
            if (scope != null) {
                scope.add(call);
            }
        }
    }
}
