/*
 * Thin wrapper over Log.d, with a fixed tag or the caller's own.
 */
package com.melrelix.modulekit.utils;

import android.util.Log;

public class BleLogger {
    private static final String TAG = "BleLogger";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
