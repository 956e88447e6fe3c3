package com.dortevo.sharedutils.rx;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.RequestScope;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs observables on the io scheduler and hands their results to the main thread.
 */
public final class RxHelper {
    private static final String TAG = RxHelper.class.getSimpleName();
    /**
     * Actions started through execute/runAsync that haven't ended yet.
     */
    private static final AtomicInteger sRunning = new AtomicInteger();

    private RxHelper() {
    }

    public static <T> Disposable execute(Observable<T> observable, OnResult<T> onResult, OnError onError) {
        return execute(observable, onResult, onError, null);
    }

    public static <T> Disposable execute(Observable<T> observable, OnError onError, Runnable onComplete) {
        return execute(observable, null, onError, onComplete);
    }

    /**
     * Subscribes on io, calls back on the main thread. A null callback is skipped; an error
     * without an OnError is logged.
     */
    public static <T> Disposable execute(Observable<T> observable, OnResult<T> onResult, OnError onError, Runnable onComplete) {
        return track(observable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            if (onResult != null) {
                                onResult.onResult(result);
                            }
                        },
                        error -> {
                            if (onError != null) {
                                onError.onError(error);
                            } else {
                                Log.e(TAG, "Action failed: %s", error);
                            }
                        },
                        () -> {
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        });
    }

    /**
     * Runs the callable inside its own RequestScope: disposing the action (a screen closing, a newer
     * load replacing it) cancels the HTTP calls the callable has started.
     */
    public static <T> Observable<T> fromCallable(Callable<T> callable) {
        return Observable.create(emitter -> {
            RequestScope scope = new RequestScope();
            emitter.setCancellable(scope::cancel);
            RequestScope previous = scope.enter();
            T result;
            try {
                result = callable.call();
            } catch (Throwable e) {
                emitter.tryOnError(e); // a cancelled call's error has nobody left to hear it
                return;
            } finally {
                scope.exit(previous);
            }
            emitter.onNext(result);
            emitter.onComplete();
        });
    }

    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        return Observable.create(source);
    }

    /**
     * Ticks on the main thread every period.
     */
    public static Observable<Long> interval(long period, TimeUnit unit) {
        return Observable.interval(period, unit).observeOn(AndroidSchedulers.mainThread());
    }

    public static Disposable runAsync(Runnable runnable) {
        return track(Completable.fromRunnable(runnable).toObservable())
                .subscribeOn(Schedulers.io())
                .subscribe(ignored -> {}, error -> Log.e(TAG, "Async action failed: %s", error));
    }

    /**
     * Runs in the background, then reports to the user's side (main thread): onError on a
     * failure, else onComplete.
     */
    public static Disposable runAsyncUser(Runnable runnable, OnError onError, Runnable onComplete) {
        return execute(Completable.fromRunnable(runnable).toObservable(), onError, onComplete);
    }

    public static boolean isAnyActionRunning(Disposable... actions) {
        if (actions == null) {
            return false;
        }

        for (Disposable action : actions) {
            if (action != null && !action.isDisposed()) {
                return true;
            }
        }

        return false;
    }

    public static void disposeActions(Disposable... actions) {
        if (actions == null) {
            return;
        }

        for (Disposable action : actions) {
            if (action != null && !action.isDisposed()) {
                action.dispose();
            }
        }
    }

    /**
     * What the background actions are busy with now, or null when none runs.
     */
    public static String describeLoad() {
        int running = sRunning.get();
        return running > 0 ? running + " background actions running" : null;
    }

    private static <T> Observable<T> track(Observable<T> observable) {
        return observable
                .doOnSubscribe(d -> sRunning.incrementAndGet())
                .doFinally(sRunning::decrementAndGet);
    }
}
