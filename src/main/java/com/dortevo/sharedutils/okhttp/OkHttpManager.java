package com.dortevo.sharedutils.okhttp;

import com.dortevo.smartyoutubetv2.common.diagnostics.Connections;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the program's one OkHttp client. Its names resolve through the user's DNS choice
 * (PreferredDns) with IPv6 answers dropped where IPv6 doesn't work (Ipv6CheckDns); each call
 * started inside a RequestScope is registered with it, so the scope can cancel it, and its
 * connection timings go to the diagnostics (Connections).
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
                .eventListenerFactory(call -> new ScopeListener(Connections.LISTENER.create(call)))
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
     * enqueue), and hands the events the connection timings use on to their listener.
     */
    private static class ScopeListener extends EventListener {
        private final EventListener mConnections;

        ScopeListener(EventListener connections) {
            mConnections = connections;
        }

        @Override
        public void callStart(Call call) {
            RequestScope scope = RequestScope.current();
            if (scope != null) {
                scope.add(call);
            }
            mConnections.callStart(call);
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            mConnections.dnsStart(call, domainName);
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> addresses) {
            mConnections.dnsEnd(call, domainName, addresses);
        }

        @Override
        public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
            mConnections.connectStart(call, address, proxy);
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
            mConnections.connectEnd(call, address, proxy, protocol);
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) {
            mConnections.connectFailed(call, address, proxy, protocol, ioe);
        }

        @Override
        public void requestHeadersStart(Call call) {
            mConnections.requestHeadersStart(call);
        }

        @Override
        public void requestFailed(Call call, IOException ioe) {
            mConnections.requestFailed(call, ioe);
        }

        @Override
        public void responseBodyStart(Call call) {
            mConnections.responseBodyStart(call);
        }

        @Override
        public void responseFailed(Call call, IOException ioe) {
            mConnections.responseFailed(call, ioe);
        }

        @Override
        public void callEnd(Call call) {
            mConnections.callEnd(call);
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            mConnections.callFailed(call, ioe);
        }
    }
}
