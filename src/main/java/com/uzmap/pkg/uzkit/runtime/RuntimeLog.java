/*
 * Writes runtime debug messages to the Android log under one fixed tag.
 */
package com.uzmap.pkg.uzkit.runtime;

import android.util.Log;

public final class RuntimeLog {

    private static final String TAG = "UZRuntime";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
