package com.uzmap.pkg.uzcore.widget;

import android.graphics.Color;

/**
 * The badge settings shared by the tabs of a bar; a badge's own values win. Sizes in dp.
 */
public class TabData {

    public int badgeColor = Color.RED;
    public int badgeTextColor = Color.WHITE;
    /**
     * In dp; BadgeView.bind converts it to px, and a badge's own "radius" replaces it.
     */
    public int badgeRadius = 8;
    public int badgeOffsetX;
    public int badgeOffsetY;
}
