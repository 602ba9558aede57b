package com.uzmap.pkg.uzcore.widget;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.uzmap.pkg.drawable.DrawableUtil;

/**
 * What one tab shows. Sizes and margins are in dp, textSize in sp.
 */
public class TabInfo {

    public String title;
    public String html;
    public String iconUrl;
    public String selectedIconUrl;
    /** The height the icon may take; a taller icon overflows the bar. */
    public int iconAreaHeight = 27;
    public int textSize = 12;
    public int textStyle = Typeface.NORMAL;
    /** Negative: not set. */
    public int labelBottomMargin = -1;
    public int textColor;
    public int selectedTextColor;

    /**
     * Each call builds a new drawable from the two urls.
     */
    public Drawable getIconDrawable() {
        return DrawableUtil.createStateDrawable(iconUrl, selectedIconUrl);
    }

    /**
     * Each call builds a new list from the two colours.
     */
    public ColorStateList getTextColorList() {
        return DrawableUtil.createColorStateList(textColor, selectedTextColor);
    }
}
