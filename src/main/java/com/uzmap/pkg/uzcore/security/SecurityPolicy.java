package com.uzmap.pkg.uzcore.security;

import java.util.List;

/**
 * Which page urls may use the bridge, from the widget's access origins: "*" allows all, none
 * allows local pages only, otherwise a url must start with one of the origins.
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
        if (!url.startsWith("http")) {
            return true;
        }
        for (String origin : origins) {
            if (url.startsWith(origin)) {
                return true;
            }
        }
        return false;
    }
}
