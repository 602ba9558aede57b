/*
 * One shared receiver for connectivity broadcasts: get creates it once, addListener registers it
 * with the system for the first listener, and removeListener unregisters it after the last. Each
 * later broadcast is turned into an availability flag and a connection-type object, and every
 * listener present at that moment receives both.
 */
package com.uzmap.pkg.uzapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uzmap.pkg.lib.monitor.ListenerReceiver;
import com.uzmap.pkg.uzcore.external.JsonBuilder;

import org.json.JSONObject;

/**
 * Tells its listeners of connectivity changes with {"connectionType": wifi, ethernet, cellular,
 * unknown or none}; it listens to the system only while it has listeners, and the state it finds
 * when it starts is no change.
 */
public final class ConnectivityMonitor extends ListenerReceiver<ConnectivityMonitor.Listener> {

    public interface Listener {
        void onChanged(boolean available, JSONObject data);
    }

    private static ConnectivityMonitor instance;

    private ConnectivityMonitor(Context context) {
        super(context, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static synchronized ConnectivityMonitor get(Context context) {
        if (instance == null) {
            instance = new ConnectivityMonitor(context);
        }
        return instance;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Registering for a sticky broadcast delivers the last one at once; skipping it keeps the
        // state found at registration from being reported as a change.
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean available = info != null && info.isConnected();
        // Without a connected network the type is none; otherwise Wi-Fi, Ethernet and mobile map
        // to their names, and any other network type maps to unknown.
        String type = !available ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_ETHERNET ? "ethernet"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "unknown";
        // One data object is built per broadcast and handed to all listeners.
        JSONObject data = new JsonBuilder().put("connectionType", type).build();
        for (Listener l : listeners()) {
            l.onChanged(available, data);
        }
    }
}
