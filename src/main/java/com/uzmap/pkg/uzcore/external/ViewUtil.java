/*
 * Shortcuts for the layout-param size constants, for plain, linear and relative layout params, and
 * for setting a view's layer type.
 */
package com.uzmap.pkg.uzcore.external;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class ViewUtil {

    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static ViewGroup.LayoutParams groupParams(int w, int h) {
        return new ViewGroup.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams linearParams(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static RelativeLayout.LayoutParams relativeParams(int w, int h) {
        return new RelativeLayout.LayoutParams(w, h);
    }

    public static void setLayerType(View view, int type) {
        // A null paint means the layer is composited with no extra alpha, blend mode or colour
        // filter.
        view.setLayerType(type, null);
    }
}
