package com.uzmap.pkg.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

/**
 * Draws its bitmap scaled to the width of its bounds, keeping the aspect ratio, and placed
 * within the bounds by its gravity.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {
    /**
     * Reused by every draw so that drawing allocates nothing.
     */
    private final Rect dst = new Rect();

    public ScaledBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        // A zero width would divide by zero in the height below.
        if (bitmap == null || bitmap.getWidth() == 0) {
            return;
        }
        Rect bounds = getBounds();
        // The height follows the bounds' width at the bitmap's aspect ratio: a 200x100 bitmap in
        // 400-wide bounds gives 200.
        int height = bounds.width() * bitmap.getHeight() / bitmap.getWidth();
        Gravity.apply(getGravity(), bounds.width(), height, bounds, dst);
        canvas.drawBitmap(bitmap, null, dst, getPaint());
    }
}
