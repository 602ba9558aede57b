/*
 * Attaches at most one global-layout listener per activity. The listener sets the height of the
 * content's first child to the bottom of the window's visible frame, so the content shrinks while
 * the keyboard is open. disable removes the listener and restores full height.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.WeakHashMap;

/**
 * While enabled, keeps the content of a full-screen window above the soft keyboard by resizing
 * the content to the visible frame.
 */
public final class KeyboardAssist implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Weak keys let a finished activity and its entry be collected without a disable call.
     */
    private static final WeakHashMap<Activity, KeyboardAssist> ASSISTS = new WeakHashMap<Activity, KeyboardAssist>();

    private final View content;
    /**
     * The height last applied; it starts at 0, so the first positive height is always applied.
     */
    private int usedHeight;

    private KeyboardAssist(View content) {
        this.content = content;
    }

    public static void enable(Activity activity) {
        if (ASSISTS.containsKey(activity)) {
            return;
        }
        ViewGroup parent = activity.findViewById(android.R.id.content);
        if (parent == null || parent.getChildCount() == 0) {
            return;
        }
        KeyboardAssist assist = new KeyboardAssist(parent.getChildAt(0));
        assist.content.getViewTreeObserver().addOnGlobalLayoutListener(assist);
        ASSISTS.put(activity, assist);
    }

    public static void disable(Activity activity) {
        KeyboardAssist assist = ASSISTS.remove(activity);
        if (assist != null) {
            assist.content.getViewTreeObserver().removeOnGlobalLayoutListener(assist);
            ViewGroup.LayoutParams lp = assist.content.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            assist.content.requestLayout();
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        // With a 1920px screen and an 800px keyboard, bottom is 1120 and the content becomes 1120
        // high.
        int height = r.bottom;
        // Skipping an unchanged height stops the layout requested below from setting the height
        // again on every pass.
        if (height != usedHeight && height > 0) {
            usedHeight = height;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.height = height;
            content.requestLayout();
        }
    }
}
