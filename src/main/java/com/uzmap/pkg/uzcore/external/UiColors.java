package com.uzmap.pkg.uzcore.external;

import android.graphics.Color;

/**
 * TRANSPARENT is 0, alpha included, so the bar draws nothing of its own.
 */
public final class UiColors {

    /** The status bar colour of an immersive window: the content shows through. */
    public static final int statusBarColor = Color.TRANSPARENT;
}
