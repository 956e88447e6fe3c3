/*
 * Groups OkHttp Calls so that one cancel() aborts them all. A caller enters a scope on a thread,
 * registers calls with add(), and calls exit() with the value enter() returned, which restores the
 * outer scope when scopes nest. cancel() may run on another thread, so the call list and flag are
 * guarded by the scope's own monitor, and Call.cancel always runs after that monitor is released.
 */
package com.dortevo.sharedutils.okhttp;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Cancels every OkHttp {@link Call} registered (via {@link #add}) with this scope when
 * {@link #cancel} runs.
 *
 * <p>The active scope lives in a {@link ThreadLocal} — enter on one thread, exit on that same
 * thread.
 */
public final class RequestScope {
    /**
     * Each thread sees only the scope it entered; current() returns null on a thread with no
     * scope.
     */
    private static final ThreadLocal<RequestScope> sCurrent = new ThreadLocal<>();

    private final List<Call> mCalls = new ArrayList<>();
    private boolean mIsCancelled;

    public static RequestScope current() {
        return sCurrent.get();
    }

    /**
     * Make this scope current for the calling thread and return the previous one for
     * {@link #exit}.
     */
    public RequestScope enter() {
        RequestScope previous = sCurrent.get();
        sCurrent.set(this);
        return previous;
    }

    /**
     * Restore the scope returned by {@link #enter} and drop this scope's record of its calls.
     */
    public void exit(RequestScope previous) {
        // remove() clears the thread's entry instead of storing null. mIsCancelled is left set, so
        // a cancelled scope entered again still cancels new calls at once.
        if (previous != null) {
            sCurrent.set(previous);
        } else {
            sCurrent.remove();
        }
        synchronized (this) {
            mCalls.clear();
        }
    }

    /**
     * Register {@code call} to be cancelled on {@link #cancel}; a scope already cancelled cancels
     * it immediately.
     */
    public void add(Call call) {
        boolean cancelNow;
        synchronized (this) {
            cancelNow = mIsCancelled;
            if (!cancelNow) {
                mCalls.add(call);
            }
        }
        if (cancelNow) { // cancelled outside the lock
            call.cancel();
        }
    }

    public synchronized boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Mark the scope cancelled and cancel every registered call.
     */
    public void cancel() {
        List<Call> calls;
        synchronized (this) {
            mIsCancelled = true;

            // calls are cancelled outside the lock
            calls = new ArrayList<>(mCalls);
            mCalls.clear();
        }

        for (Call call : calls) {
            call.cancel();
        }
    }
}
