/*
 * Static helpers for the debug package: checks on ids, addresses and ports, comma splitting, and
 * logging under one tag.
 */
package com.uzmap.pkg.debug;

import android.util.Log;

import com.uzmap.pkg.util.StringUtil;

public final class DebugUtil {

    static final String TAG = "UZDebug";

    public static boolean isEmpty(String text) {
        return StringUtil.isEmpty(text);
    }

    /** The entries of a comma-separated payload. */
    public static String[] split(String payload) {
        // The payload must not be null; String.split drops trailing empty entries, so "a,b," gives
        // two.
        return payload.split(",");
    }

    /** A widget id: "A" and 13 digits, like the id in config.xml. */
    public static boolean isValidId(String id) {
        // matches needs the whole string to fit, so nothing may come before or after the id.
        return id != null && id.matches("A\\d{13}");
    }

    /** A dotted IPv4 address. */
    public static boolean isValidIp(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPort(String port) {
        // With at most five digits parseInt cannot overflow; "0" and "70000" are rejected by the
        // range check.
        if (port == null || !port.matches("\\d{1,5}")) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, e);
    }
}
