package com.dortevo.sharedutils.mylogger;

import java.util.IllegalFormatException;

/**
 * Format-string logger over android.util.Log: {@code Log.d(TAG, "Loaded %s items", count)}.
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        android.util.Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        android.util.Log.e(tag, format(msg, args));
    }

    /**
     * A null message is logged as "null"; a message without args, or one that doesn't fit its
     * args, is logged as it is.
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }

        if (args == null || args.length == 0) {
            return msg;
        }

        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
