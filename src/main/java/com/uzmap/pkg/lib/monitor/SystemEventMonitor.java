package com.uzmap.pkg.lib.monitor;

import android.content.Context;
import android.content.Intent;

/**
 * Tells its listeners when the screen turns off; it listens to the system only while it has
 * listeners.
 */
public final class SystemEventMonitor extends ListenerReceiver<SystemEventMonitor.Listener> {

    public interface Listener {
        void onEvent();
    }

    private static SystemEventMonitor instance;

    private SystemEventMonitor(Context context) {
        super(context, Intent.ACTION_SCREEN_OFF);
    }

    /**
     * One instance per process; the context from the first call is kept, as its application
     * context.
     */
    public static synchronized SystemEventMonitor get(Context context) {
        if (instance == null) {
            instance = new SystemEventMonitor(context);
        }
        return instance;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // onReceive runs on the main thread, because the receiver is registered without a handler.
        for (Listener l : listeners()) {
            l.onEvent();
        }
    }
}
