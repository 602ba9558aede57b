package com.uzmap.pkg.lib.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the screen turns off; it listens to the system only while it has
 * listeners.
 */
public final class SystemEventMonitor extends BroadcastReceiver {

    public interface Listener {
        void onEvent();
    }

    private static SystemEventMonitor instance;
    private final Context context;
    private final List<Listener> listeners = new ArrayList<Listener>();

    private SystemEventMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SystemEventMonitor get(Context context) {
        if (instance == null) {
            instance = new SystemEventMonitor(context);
        }
        return instance;
    }

    public void addListener(Listener l) {
        if (listeners.contains(l)) {
            return;
        }
        if (listeners.isEmpty()) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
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
        for (Listener l : new ArrayList<Listener>(listeners)) {
            l.onEvent();
        }
    }
}
