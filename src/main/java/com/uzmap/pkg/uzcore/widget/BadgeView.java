/*
 * Shows a tab's badge as centred text on a rounded fill. bind styles it from the badge's own JSON
 * values, falling back to the bar's TabData, and stores the radius and offsets in px for the
 * getters; the view itself only uses the radius.
 */
package com.uzmap.pkg.uzcore.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.uzmap.pkg.drawable.ViewStyler;
import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.JsonParams;

/**
 * A tab's badge: text on a rounded fill.
 */
public class BadgeView extends TextView {

    private int radius;
    private int offsetX;
    private int offsetY;

    public BadgeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Without font padding the text sits tightly in the fill, so the radius alone sets the
        // badge's height.
        setIncludeFontPadding(false);
    }

    /**
     * Takes "bgColor", "color", "radius", "offsetX" and "offsetY" (dp) from info, the rest from
     * the bar's data.
     */
    public void bind(JsonParams info, TabData data) {
        // Each size falls back to the bar's dp value when info lacks the key and is then turned
        // into px, so both sources must be in dp.
        radius = UZCoreUtil.dipToPix(info.optInt("radius", data.badgeRadius));
        offsetX = UZCoreUtil.dipToPix(info.optInt("offsetX", data.badgeOffsetX));
        offsetY = UZCoreUtil.dipToPix(info.optInt("offsetY", data.badgeOffsetY));
        GradientDrawable fill = new GradientDrawable();
        // A bgColor that StringUtil.isColor rejects, including a missing one, leaves the bar's
        // color; "color" below works the same way.
        fill.setColor(color(info.optString("bgColor"), data.badgeColor));
        fill.setCornerRadius(radius);
        ViewStyler.setBackground(this, fill);
        setTextColor(color(info.optString("color"), data.badgeTextColor));
        // Text and padding follow the radius: a 16 px radius gives 19.2 px text and 8 px on each
        // side. Before bind runs, the radius and offsets are 0.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, radius * 1.2f);
        setPadding(radius / 2, 0, radius / 2, 0);
    }

    private static int color(String value, int fallback) {
        return StringUtil.isColor(value) ? StringUtil.parseColor(value) : fallback;
    }

    /** In px. */
    public int getRadius() {
        return radius;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setBadgeText(String text) {
        setText(text);
    }
}
