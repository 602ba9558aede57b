/*
 * Black overlay that consumes every touch, so views beneath it get none. clear() notifies the
 * callback, if one is set, and then drops it, so it fires at most once per setListener.
 */
package com.uzmap.pkg.uzcore.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MaskView extends FrameLayout {

    private Callback listener;

    @SuppressWarnings("deprecation")
    public MaskView(Context context) {
        super(context);
        this.setBackgroundColor(Color.BLACK);
        this.setClickable(true);
    }

    public void clear() {
        if (listener != null) {
            listener.onClear();
        }
        listener = null;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return true;
    }

    public static interface Callback {

        public void onClear();
    }
}
