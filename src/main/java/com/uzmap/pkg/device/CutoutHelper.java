/*
 * Reads the display cutout of an Activity's window through its decor view's root window insets. It
 * turns that cutout into either a top height or a safe-area rectangle. Both public lookups go
 * through getDisplayCutout and treat a cutout with no top inset as no cutout at all.
 */
package com.uzmap.pkg.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

class CutoutHelper {
    public static int getCutoutTopHeight(Context context) {
        int h = 0;
        DisplayCutout cutout = getDisplayCutout(context);
        // A cutout whose top inset is zero counts as none, so the result stays 0.
        if (null != cutout && cutout.getSafeInsetTop() > 0) {
            h = cutout.getSafeInsetTop();
        }
        return h;
    }

    public static Rect getSafeAreaRect(Context context) {
        DisplayCutout cutout = getDisplayCutout(context);
        // Returns null whenever the top inset is zero, even if the left, right or bottom insets
        // are non-zero.
        if (null != cutout && cutout.getSafeInsetTop() > 0) {
            return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return null;
    }

    public static DisplayCutout getDisplayCutout(Context context) {
        try {
            // A context that is not an Activity throws ClassCastException here, and the empty
            // catch turns that into a null result.
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            if (decorView != null) {
                WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                if (rootWindowInsets != null) {
                   return rootWindowInsets.getDisplayCutout();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
