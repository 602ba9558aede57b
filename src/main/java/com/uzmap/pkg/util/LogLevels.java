/*
 * Maps a WebView console message level to the android.util.Log priority used to log it.
 */
package com.uzmap.pkg.util;

import android.util.Log;
import android.webkit.ConsoleMessage;

public final class LogLevels {

    /**
     * The android.util.Log priority of a page console level.
     */
    public static int fromConsoleLevel(ConsoleMessage.MessageLevel level) {
        // A null level is logged as INFO, the same priority as LOG and any other unmatched level.
        if (level == null) {
            return Log.INFO;
        }
        switch (level) {
            case ERROR:
                return Log.ERROR;
            case WARNING:
                return Log.WARN;
            case DEBUG:
                return Log.DEBUG;
            // TIP, the least urgent page level, maps to VERBOSE.
            case TIP:
                return Log.VERBOSE;
            default:
                return Log.INFO;
        }
    }
}
