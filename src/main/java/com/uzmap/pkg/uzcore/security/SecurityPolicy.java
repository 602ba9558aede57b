package com.uzmap.pkg.uzcore.security;

import android.net.Uri;

import java.util.List;

/**
 * Which page urls may use the bridge, from the widget's access origins: "*" allows all, none
 * allows local pages only, otherwise a url must have the scheme, host and port of one of the
 * origins and, when that origin has a path, a path that starts with it.
 */
public class SecurityPolicy {

    private final List<String> origins;

    public SecurityPolicy(List<String> origins) {
        this.origins = origins;
    }

    public boolean isAllAllowed() {
        return origins.contains("*");
    }

    public boolean isLocalOnly() {
        return origins.isEmpty();
    }

    public boolean isAllowed(String url) {
        if (url == null) {
            return false;
        }
        // Only urls starting with "http", https included, are checked; file and other schemes
        // pass.
        if (!url.startsWith("http")) {
            return true;
        }
        Uri page = Uri.parse(url);
        for (String origin : origins) {
            // A "*" origin parses with no scheme and matches nothing here; isAllAllowed covers it.
            Uri allowed = Uri.parse(origin);
            if (same(page.getScheme(), allowed.getScheme()) && same(page.getHost(), allowed.getHost())
                    && page.getPort() == allowed.getPort()
                    && path(page).startsWith(path(allowed))) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(String a, String b) {
        // A null scheme or host never matches.
        return a != null && a.equalsIgnoreCase(b);
    }

    private static String path(Uri uri) {
        return uri.getPath() == null ? "" : uri.getPath();
    }
}
