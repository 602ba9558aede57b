/*
 * Renders a console message as its text, then source and line, e.g. "x (a.js:3)".
 */
package com.uzmap.pkg.uzcore.external;

import android.webkit.ConsoleMessage;

public final class ConsoleFormatter {

    public static String format(ConsoleMessage cm) {
        return cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")";
    }
}
