package com.uzmap.pkg.drawable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A plain colour fill for backgrounds.
 */
public class ColorFillDrawable extends ColorDrawable {

    /**
     * A colour value that means "not set".
     */
    public static final int NO_VALUE = Integer.MAX_VALUE;

    public ColorFillDrawable(int color) {
        super(color);
    }

    /**
     * The default background: white, or transparent where only a colour is wanted.
     */
    public static ColorFillDrawable getDefault(boolean onlyColor) {
        // Each call makes a new drawable, so a caller may change its colour or bounds without
        // affecting other callers.
        return new ColorFillDrawable(onlyColor ? Color.TRANSPARENT : Color.WHITE);
    }
}
