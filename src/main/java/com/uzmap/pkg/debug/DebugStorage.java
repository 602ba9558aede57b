/*
 * A lazily created single instance over the "uz_debug" preferences file, opened through the
 * application context. Writes use apply, so later reads see them at once while the disk write
 * happens in the background.
 */
package com.uzmap.pkg.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzcore.external.SystemUtil;

/**
 * The stored debug settings: the tool's WebSocket address, its HTTP base url and the timestamp
 * of each synced app.
 */
public class DebugStorage {

    private static DebugStorage instance;
    private final SharedPreferences prefs;

    private DebugStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("uz_debug", SystemUtil.prefsMode);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DebugStorage getInstance(Context context) {
        if (instance == null) {
            instance = new DebugStorage(context);
        }
        return instance;
    }

    public String getUrl() {
        // Null when nothing has been saved. getBaseUrl gives an empty string instead, which
        // ApiTracker treats as not set.
        return prefs.getString("url", null);
    }

    public void saveAddress(String address) {
        prefs.edit().putString("url", address).apply();
    }

    public String getBaseUrl() {
        return prefs.getString("baseUrl", "");
    }

    public void saveBaseUrl(String address) {
        prefs.edit().putString("baseUrl", address).apply();
    }

    public long getTimestamp(String appId) {
        // Keyed per app id, and 0 for an app that has never been synced.
        return prefs.getLong("timestamp_" + appId, 0);
    }

    public void setTimestamp(String appId, long timestamp) {
        prefs.edit().putLong("timestamp_" + appId, timestamp).apply();
    }
}
