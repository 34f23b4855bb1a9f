/*
 * Static wrappers over Android Log; d, e and w use the fixed tag Connectivity, while v takes a
 * caller's tag.
 */
package com.solvotra.libs.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Connectivity";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
