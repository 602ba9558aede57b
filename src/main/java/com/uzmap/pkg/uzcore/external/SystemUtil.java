/*
 * Holds the private preferences mode and looks up the platform's status bar height.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;

public final class SystemUtil {

    public static final int prefsMode = Context.MODE_PRIVATE;

    /**
     * The system's status_bar_height dimension, 0 when it has none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 for an unknown name, so resource 0 is never looked up.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
