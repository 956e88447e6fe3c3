/*
 * Opens a connection ahead of time to a media host that a SABR stream was redirected to. `init`
 * stores the application context and registers `onRedirect` with `SabrStream`. Each redirect is
 * then filtered by host, by the current network engine and by a per-host time window, which is
 * kept in two static fields under the class lock. Only then is a throwaway GET enqueued. The
 * request and the engine check go through replaceable static seams, and `resetForTesting` restores
 * those seams together with the window state.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.diagnostics.Connections;
import com.dortevo.smartyoutubetv2.common.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Warms up a SABR media host once a request is redirected to it.
 * <p>
 * A throwaway request to the new host opens the connection and does the TLS handshake, so that the
 * real request can reuse the connection.
 * <p>
 * The same host is warmed up at most once per {@link #SAME_HOST_MS}.
 */
public final class SabrHostPrewarmer {
    private static final String TAG = "SabrHostPrewarmer";
    private static final String MEDIA_DOMAIN = ".googlevideo.com";
    static final String PATH = "/generate_204";
    /** don't hit the same host twice in this window */
    static final long SAME_HOST_MS = 30_000L;

    /** the application context: an activity must not be kept */
    private static Context sContext;
    /**
     * Only the most recent host is remembered, so alternating redirects A, B, A warm each host
     * every time; both fields are read and written only under the class lock.
     */
    private static String sLastHost;
    private static long sLastMs;
    /** a test seam for the request */
    static Requester sRequester = SabrHostPrewarmer::request;
    /** a test seam for the engine check */
    static EngineCheck sEngineCheck = SabrHostPrewarmer::isOkHttpEngine;

    private SabrHostPrewarmer() {
    }

    /**
     * Starts warming up. Idempotent.
     */
    public static void init(Context context) {
        // A null context keeps any earlier one, so a second `init` with null still registers the
        // listener without disabling the engine check.
        if (context != null) {
            sContext = context.getApplicationContext();
        }
        SabrStream.setRedirectListener(SabrHostPrewarmer::onRedirect);
    }

    static void onRedirect(String fromUrl, String toUrl) {
        String host = hostOf(toUrl);
        // `toUrl` is dropped when it has no parsable host, when the host is outside the media
        // domain, or when it equals the source host ignoring case. A null or unparsable `fromUrl`
        // gives a null host, which never matches, so that redirect is warmed.
        if (host == null || !host.endsWith(MEDIA_DOMAIN) || host.equalsIgnoreCase(hostOf(fromUrl))) {
            return;
        }
        // Only the OkHttp engines can reuse the warmed connection.
        if (!sEngineCheck.isOkHttp()) {
            return;
        }

        // `elapsedRealtime` is monotonic, so wall-clock changes can't shorten or stretch the
        // window.
        long nowMs = SystemClock.elapsedRealtime();
        synchronized (SabrHostPrewarmer.class) {
            // Example: the same host was warmed at 100000 ms and is redirected to again at 120000
            // ms; 20000 < 30000, so the call returns. At 131000 ms it is warmed again. The check
            // and the update share one lock, so two concurrent identical redirects send once.
            if (host.equalsIgnoreCase(sLastHost) && nowMs - sLastMs < SAME_HOST_MS) {
                return;
            }
            sLastHost = host;
            sLastMs = nowMs;
        }
        // The window is marked before sending and the request runs outside the lock, so a failed
        // warm-up still suppresses that host until the window ends.
        sRequester.request("https://" + host + PATH);
    }

    static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            // `getHost` can itself give null, for example for a URL without a scheme; both that
            // and a parse exception make `onRedirect` return early.
            return Uri.parse(url).getHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The engine may be changed at runtime: this is asked on every redirect.
     */
    private static boolean isOkHttpEngine() {
        // Read once into a local so a concurrent `init` can't change it between the null check and
        // the use.
        Context context = sContext;
        if (context == null) {
            return false;
        }

        try {
            String engine = Utils.getEffectiveNetworkEngine(context);
            // Only these two engine names count; any other value, an exception or a missing
            // context turn prewarming off for this redirect.
            return "okhttp".equals(engine)
                    || "okhttp_no_ipv6".equals(engine);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The `Prewarm` tag and the `Connections` listener let the diagnostics tell this call apart.
     * `enqueue` runs it on OkHttp's dispatcher, so `onRedirect` never blocks on the network.
     */
    private static void request(String url) {
        // Uses the shared client so that the warmed connection lands in the same pool.
        OkHttpManager.instance()
                .getClient()
                .newBuilder()
                .eventListenerFactory(Connections.LISTENER)
                .build()
                .newCall(new Request.Builder()
                        .url(url)
                        .header("User-Agent", DefaultHeaders.APP_USER_AGENT)
                        .tag(Connections.Prewarm.class, Connections.Prewarm.INSTANCE)
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure is only logged; there is no retry, and the window already set
                        // still applies.
                        Log.d(TAG, "Can't connect ahead to %s: %s", call.request().url().host(), e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only the handshake matters. Closed, so that the connection is released.
                        response.close();
                    }
                });
    }

    /**
     * Clears the window and restores both seams; `sContext` and the registered redirect listener
     * are left as they are.
     */
    static void resetForTesting() {
        synchronized (SabrHostPrewarmer.class) {
            sLastHost = null;
            sLastMs = 0;
        }
        sRequester = SabrHostPrewarmer::request;
        sEngineCheck = SabrHostPrewarmer::isOkHttpEngine;
    }

    interface Requester {
        void request(String url);
    }

    interface EngineCheck {
        boolean isOkHttp();
    }
}
