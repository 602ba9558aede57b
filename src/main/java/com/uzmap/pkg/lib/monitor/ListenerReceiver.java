package com.uzmap.pkg.lib.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A receiver of one system broadcast that listens only while it has listeners; adding a
 * listener twice keeps one.
 */
public abstract class ListenerReceiver<L> extends BroadcastReceiver {

    protected final Context context;
    private final String action;
    private final List<L> listeners = new ArrayList<L>();

    protected ListenerReceiver(Context context, String action) {
        // Registering with the application context means the receiver never holds an activity.
        this.context = context.getApplicationContext();
        this.action = action;
    }

    public void addListener(L l) {
        // Duplicates are dropped, so one removeListener call takes a listener out completely.
        if (listeners.contains(l)) {
            return;
        }
        // Only the first listener registers the receiver, and only removing the last one
        // unregisters it.
        if (listeners.isEmpty()) {
            context.registerReceiver(this, new IntentFilter(action));
        }
        listeners.add(l);
    }

    public void removeListener(L l) {
        // Removing an unknown listener changes nothing, so an unregistered receiver is never
        // unregistered.
        if (listeners.remove(l) && listeners.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    /** A copy, so a listener may remove itself while being told. */
    protected List<L> listeners() {
        return new ArrayList<L>(listeners);
    }
}
