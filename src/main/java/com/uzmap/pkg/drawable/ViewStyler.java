/*
 * Sets the given drawable as the view's background through View.setBackground, replacing the one
 * it had.
 */
package com.uzmap.pkg.drawable;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class ViewStyler {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
