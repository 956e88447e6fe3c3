package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short and long toasts, shown on the main thread whichever thread asks. An empty message shows
 * nothing.
 */
public final class MessageHelpers {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private MessageHelpers() {
    }

    public static void showMessage(Context context, int resId, Object... args) {
        if (context != null) {
            showMessage(context, context.getString(resId, args));
        }
    }

    public static void showMessage(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongMessage(Context context, int resId, Object... args) {
        if (context != null) {
            showLongMessage(context, context.getString(resId, args));
        }
    }

    public static void showLongMessage(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    private static void show(Context context, CharSequence message, int length) {
        if (context == null || message == null || message.length() == 0) {
            return;
        }

        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable toast = () -> Toast.makeText(appContext, message, length).show();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            sHandler.post(toast);
        }
    }
}
