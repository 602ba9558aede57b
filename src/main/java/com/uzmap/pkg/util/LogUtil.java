/*
 * Logs at debug level under one fixed tag; a null message prints as "null".
 */
package com.uzmap.pkg.util;

import android.util.Log;

public final class LogUtil {

    public static final String TAG = "uzmap";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
