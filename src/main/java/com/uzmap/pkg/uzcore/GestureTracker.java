package com.uzmap.pkg.uzcore;

import android.view.MotionEvent;

/**
 * Tells a tap or a swipe from a touch sequence: a finger lifted within the touch slop is a tap,
 * else a swipe along the longer axis: 15 down, 16 left, 17 right, 18 up.
 */
public abstract class GestureTracker {

    private final float slopDip;
    private final float density;
    private float downX, downY;
    private boolean tracking;

    public GestureTracker(int touchSlop, float density) {
        // A density of 0 or less is taken as 1, so nothing is divided by zero.
        this.density = density > 0 ? density : 1;
        // The slop is kept in dp to compare with dp moves: 16 px at density 2 is 8 dp.
        this.slopDip = touchSlop / this.density;
    }

    public abstract void onTap();

    public abstract void onSwipe(int event);

    public void track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                break;
            case MotionEvent.ACTION_UP:
                // An up with no down of its own, or one after a cancel, is ignored.
                if (!tracking) {
                    break;
                }
                tracking = false;
                float dx = (event.getX() - downX) / density;
                float dy = (event.getY() - downY) / density;
                // A move within the slop on both axes is a tap; when both axes move equally the
                // swipe counts as vertical, and positive dy (screen y grows downward) is down.
                if (Math.abs(dx) <= slopDip && Math.abs(dy) <= slopDip) {
                    onTap();
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    onSwipe(dx < 0 ? 16 : 17);
                } else {
                    onSwipe(dy > 0 ? 15 : 18);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
    }
}
