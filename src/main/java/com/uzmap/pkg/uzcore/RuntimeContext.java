/*
 * Keeps one process-wide application context, which other code reads through getInstance.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Holds the application context; the start sets it.
 */
public final class RuntimeContext {

    private static final RuntimeContext INSTANCE = new RuntimeContext();
    private Context context;

    public static RuntimeContext getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Storing the application context rather than the given one keeps no activity alive here;
        // null clears it.
        this.context = context == null ? null : context.getApplicationContext();
    }
}
