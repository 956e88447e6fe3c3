/*
 * Wraps an OkHttp call factory so that each HTTP call created on a Loader thread is remembered
 * against the creating thread. When a watcher sees that Loader interrupted a load thread (it does
 * on cancel), onLoadCanceled aborts that thread's call. install must run first to start it. The
 * static map is shared by all instances, synchronized, and holds threads weakly.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;

public final class CancelableCalls implements okhttp3.Call.Factory {
    // Using WeakHashMap to avoid memory leaks.
    private static final Map<Thread, Call> sCalls = Collections.synchronizedMap(new WeakHashMap<>());
    /** The name of ExoPlayer's Loader threads starts with this. */
    private static final String LOADER_THREAD = "ExoPlayer:Loader:";
    private static final long WATCH_MS = 100;
    private static ScheduledExecutorService sWatcher;
    private final okhttp3.Call.Factory mDelegate;

    public CancelableCalls(okhttp3.Call.Factory delegate) {
        mDelegate = delegate;
    }

    public static synchronized void install() {
        // Loader interrupts the thread of a canceled load, which a blocked socket read doesn't notice:
        // a watcher cancels the call of each interrupted loader thread.
        if (sWatcher == null) {
            sWatcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CancelableCalls");
                thread.setDaemon(true);
                return thread;
            });
            sWatcher.scheduleWithFixedDelay(CancelableCalls::cancelInterrupted, WATCH_MS, WATCH_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static void cancelInterrupted() {
        Thread[] threads;
        synchronized (sCalls) {
            threads = sCalls.keySet().toArray(new Thread[0]);
        }
        for (Thread thread : threads) {
            if (thread != null && thread.isInterrupted()) {
                onLoadCanceled(thread);
            }
        }
    }

    @Override
    public okhttp3.Call newCall(Request request) {
        okhttp3.Call call = mDelegate.newCall(request);
        // Only one call per thread is kept, so a later media call on the same thread replaces the
        // earlier entry.
        if (Thread.currentThread().getName().startsWith(LOADER_THREAD)) { // only for media load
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
