package com.uzmap.pkg.uzcore.scheme;

import com.uzmap.pkg.uzcore.config.WidgetConfig;

public final class PathRules {

    private static final String[] CODE_TYPES = {".html", ".htm", ".js", ".css"};

    /**
     * The path inside the widget, without query or fragment; null for a url outside it.
     */
    public static String normalize(String url) {
        String path;
        if (url == null) {
            return null;
        } else if (url.startsWith("widget://")) {
            path = url.substring("widget://".length());
        } else if (url.startsWith(WidgetConfig.ASSET_ROOT)) {
            path = url.substring(WidgetConfig.ASSET_ROOT.length());
        } else {
            return null;
        }
        // "a.html?x=1#top" gives "a.html".
        return path.split("[?#]", 2)[0];
    }

    /**
     * The widget's code files (pages, scripts, style sheets) are the ones shipped encrypted.
     */
    public static boolean isEncrypted(String path) {
        if (path == null) {
            return false;
        }
        // Matched case-insensitively, so "INDEX.HTML" counts; a path still carrying a query,
        // "a.js?v=1", doesn't.
        String lower = path.toLowerCase();
        for (String type : CODE_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
