/*
 * Gives the theme resource id from the application info of the runtime's context.
 */
package com.uzmap.pkg.uzcore.external;

import com.uzmap.pkg.uzcore.RuntimeContext;

public final class ResourceUtil {

    /**
     * The app's theme id.
     */
    public static int getStyleId() {
        return RuntimeContext.getInstance().getContext().getApplicationInfo().theme;
    }
}
