/*
 * Thin wrapper over android.util.Log with one fixed tag and optional String.format arguments.
 */
package com.welvolor.android.utils;

import android.util.Log;

public class BRLogger {

    private static final String TAG = "welvolor";

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void w(Throwable error) {
        Log.w(TAG, error);
    }

    public static void e(Throwable error, String message, Object... args) {
        Log.e(TAG, format(message, args), error);
    }

    private static String format(String message, Object... args) {
        // With no args, the message is logged as is, so a literal % doesn't break it, and a null
        // message becomes "null".
        return args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
