/*
 * Builds drawables and colors for the UI layer from color strings, image paths and the screen
 * size. Images go through BitmapLoader, and loadDrawable samples them to the screen bounds. Colors
 * become ColorFillDrawable instances, and empty input falls back to ColorFillDrawable's default.
 * The remaining helpers assemble platform drawables: a stroked GradientDrawable inside a
 * LayerDrawable, a two-image StateListDrawable and a ColorStateList.
 */
package com.uzmap.pkg.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.external.SystemInfo;

/**
 * 图片处理工具类
 * 
 */
public final class DrawableUtil {

	public static final int noValue = ColorFillDrawable.NO_VALUE;

	public static int getNoValue() {
		return noValue;
	}

	/**
	 * ColorStateList returns the color of the first state set the view matches, so the order here
	 * decides the result. Pressed gives normalValue; focused, enabled or checked give
	 * selectedValue; window-focused or the empty catch-all give normalValue. An enabled view that
	 * is neither pressed nor focused therefore shows selectedValue.
	 */
	public static ColorStateList createColorStateList(int normalValue, int selectedValue) {
		int[][] states = new int[][] {
			new int[] { android.R.attr.state_pressed },
			new int[] { android.R.attr.state_focused },
			new int[] { android.R.attr.state_enabled },
			new int[] { android.R.attr.state_checked },
			new int[] { android.R.attr.state_window_focused },
			new int[] { }
		};
		int[] colors = new int[] {
			normalValue, selectedValue,
			selectedValue, selectedValue,
			normalValue, normalValue,
		};
		return new ColorStateList(states, colors);
	}

	/**
	 * Samples the image to at most the screen size so large files are not decoded at full
	 * resolution. An empty url returns the default drawable. A failed load returns the default
	 * only on API 24 and up, and null below it.
	 */
	public static Drawable loadDrawable(String url) {
		Drawable drawable;
		if (!StringUtil.isEmpty(url)) {
			int maxHeight = ScreenInfo.getInstance().height;
			int maxWidth = ScreenInfo.getInstance().width;
			// In portrait the height bound becomes the larger screen side and the width bound the
			// smaller one. For example, height 1080 and width 1920 become maxHeight 1920 and
			// maxWidth 1080.
			if (ScreenInfo.isPortrait()) {
				int temp = maxHeight;
				maxHeight = Math.max(maxHeight, maxWidth);
				maxWidth = Math.min(temp, maxWidth);
			} 
			Bitmap b = BitmapLoader.getInstance().loadSampled(url, maxHeight, maxWidth);
			if (b != null) {
				drawable = new ScaledBitmapDrawable(RuntimeContext.getInstance().getContext().getResources(), b);
				((ScaledBitmapDrawable) drawable).setGravity(Gravity.TOP);
			} else {
			    if (SystemInfo.sdkVersion >= 24) {
			        drawable = getDefaultDrawable(false);
			    } else {
			        drawable = null;
			    }
			}
		} else {
			drawable = getDefaultDrawable(false);
		}
		return drawable;
	}

	/**
	 * An empty value gives the default drawable that is not color-only. A color string gives a
	 * ColorFillDrawable, except that a parsed value of 0 gives the default chosen by onlyColor.
	 * Any other non-empty string returns null.
	 */
	public static Drawable loadDrawableOrDefault(String value, boolean onlyColor) {
		Drawable drawable = null;
		if (!StringUtil.isEmpty(value)) {
			if (StringUtil.isColor(value)) {
				int color = StringUtil.parseColor(value);
                if (color == 0) {
                    drawable = getDefaultDrawable(onlyColor);
                } else {
                    drawable = new ColorFillDrawable(color);
                }
			}
		} else {
			drawable = getDefaultDrawable(false);
		}
		return drawable;
	}

	public static Drawable getDefaultDrawable(boolean onlyColor) {
		return ColorFillDrawable.getDefault(onlyColor);
	}

	public static boolean isNoValue(int value) {
		return value == noValue;
	}

	public static Bitmap loadBitmap(String url) {
		return BitmapLoader.getInstance().load(url);
	}

	public static Drawable createColorDrawable(int color) {
		return new ColorFillDrawable(color);
	}

	public static Drawable createBitmapDrawable(String imgPath) {
		Bitmap bm = loadBitmap(imgPath);
		// A missing bitmap yields an empty BitmapDrawable rather than null, so callers can always
		// set the result.
		return (bm != null) ? new BitmapDrawable(bm) : new BitmapDrawable();
	}

    public static LayerDrawable createStrokedDrawable(int bgColor, int strokeColor, int strokeWidth, int alignment) {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(bgColor);
        normalDrawable.setStroke(strokeWidth, strokeColor);

        LayerDrawable outDrawable = new LayerDrawable(new Drawable[]{normalDrawable});
        // Negative insets push the stroke past the bounds on every side the alignment does not
        // name, so only the named edges show a border. For LEFT|TOP the insets are left 0, top 0,
        // right -strokeWidth and bottom -strokeWidth, which leaves the stroke visible on the left
        // and top only.
        outDrawable.setLayerInset(0, (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? 0 : -strokeWidth,
                (alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0 : -strokeWidth,
                (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0 : -strokeWidth,
                (alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 0 : -strokeWidth
        );

        return outDrawable;
    }

    public static StateListDrawable createStateDrawable(String normal, String selected) {
        Drawable normalDrawable = createBitmapDrawable(normal);
        Drawable selectedDrawable = createBitmapDrawable(selected);

        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so a view that is selected or merely
        // enabled shows the selected image. The normal image appears only when the view is
        // neither.
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, selectedDrawable);
        stateDrawable.addState(new int[] {}, normalDrawable);

        return stateDrawable;
    }
}
