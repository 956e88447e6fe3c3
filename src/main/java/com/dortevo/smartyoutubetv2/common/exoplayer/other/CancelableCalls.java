/*
 * Wraps an OkHttp call factory so that each HTTP call created while Loader reports a current
 * loadable is remembered against the creating thread. When Loader reports a canceled load thread,
 * onLoadCanceled aborts that thread's call. install must run first to register the listener. The
 * static map is shared by all instances, synchronized, and holds threads weakly.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.google.android.exoplayer2.upstream.Loader;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Request;

public final class CancelableCalls implements okhttp3.Call.Factory {
    // Using WeakHashMap to avoid memory leaks.
    private static final Map<Thread, Call> sCalls = Collections.synchronizedMap(new WeakHashMap<>());
    private final okhttp3.Call.Factory mDelegate;

    public CancelableCalls(okhttp3.Call.Factory delegate) {
        mDelegate = delegate;
    }

    public static void install() {
        Loader.setCancelListener(CancelableCalls::onLoadCanceled);
    }

    @Override
    public okhttp3.Call newCall(Request request) {
        okhttp3.Call call = mDelegate.newCall(request);
        // Only one call per thread is kept, so a later media call on the same thread replaces the
        // earlier entry.
        if (Loader.getCurrentLoadable() != null) { // only for media load
            sCalls.put(Thread.currentThread(), call); // save call per thread
        }
        return call;
    }

    static void onLoadCanceled(Thread loadThread) {
        // Removing rather than reading keeps a canceled thread's entry from lingering.
        Call call = sCalls.remove(loadThread); // call may be null
        if (call != null) {
            call.cancel();
        }
    }

    static okhttp3.Call getCall(Thread loadThread) {
        return sCalls.get(loadThread);
    }
}
