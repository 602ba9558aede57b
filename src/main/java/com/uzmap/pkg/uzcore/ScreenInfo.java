/*
 * Takes a snapshot of the display's pixel size and density from the runtime context's resources;
 * getInstance reads fresh metrics on each call, so RuntimeContext must be set first.
 */
package com.uzmap.pkg.uzcore;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenInfo {

    public final int width;
    public final int height;
    public final float density;

    private ScreenInfo(DisplayMetrics dm) {
        width = dm.widthPixels;
        height = dm.heightPixels;
        density = dm.density;
    }

    public static ScreenInfo getInstance() {
        return new ScreenInfo(RuntimeContext.getInstance().getContext().getResources().getDisplayMetrics());
    }

    public int pxToDp(int px) {
        // For example, 300 px at density 2.0 gives 150 dp; halves round up.
        return Math.round(px / density);
    }

    public static boolean isPortrait() {
        // Square and undefined orientations count as portrait.
        return RuntimeContext.getInstance().getContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }
}
