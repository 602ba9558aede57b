package com.uzmap.pkg.uzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uzmap.pkg.uzcore.external.JsonBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners of connectivity changes with {"connectionType": wifi, ethernet, cellular,
 * unknown or none}; it listens to the system only while it has listeners, and the state it finds
 * when it starts is no change.
 */
public final class ConnectivityMonitor extends BroadcastReceiver {

    public interface Listener {
        void onChanged(boolean available, JSONObject data);
    }

    private static ConnectivityMonitor instance;
    private final Context context;
    private final List<Listener> listeners = new ArrayList<Listener>();

    private ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectivityMonitor get(Context context) {
        if (instance == null) {
            instance = new ConnectivityMonitor(context);
        }
        return instance;
    }

    /** Adding a listener twice keeps one. */
    public void addListener(Listener l) {
        if (listeners.contains(l)) {
            return;
        }
        if (listeners.isEmpty()) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (listeners.remove(l) && listeners.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean available = info != null && info.isConnected();
        String type = !available ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_ETHERNET ? "ethernet"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "unknown";
        JSONObject data = new JsonBuilder().put("connectionType", type).build();
        for (Listener l : new ArrayList<Listener>(listeners)) {
            l.onChanged(available, data);
        }
    }
}
