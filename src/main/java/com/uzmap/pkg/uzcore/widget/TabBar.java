/*
 * Horizontal row of TabItem children addressed by index. Every child is cast to TabItem, so any
 * other child view makes these methods throw ClassCastException. Single-tab setters ignore an
 * index outside 0 to count - 1, while the bulk setters apply a value to every tab.
 */
package com.uzmap.pkg.uzcore.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.uzmap.pkg.uzcore.uzmodule.JsonParams;

class TabBar extends LinearLayout {

    TabBar(Context context) {
        super(context);
        // Children are not clipped, so a tab's badge or a tall icon can draw past the bar's
        // bounds.
        setClipChildren(false);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /*
     * 根据标签定位激活标签索引
     */
    public final void selectTab(final int index) {
        // Exactly one tab is selected when index is in range; an out of range index deselects them
        // all.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final TabItem ti = (TabItem) getChildAt(i);
            if (i == index) {
                ti.setSelected(true);
            } else {
                ti.setSelected(false);
            }
        }
    }

    public final void setAllColors(int textColor, int selectedTextColor) {
        final int count = getChildCount();
        final TabItem[] items = new TabItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = (TabItem) getChildAt(i);
            items[i].setColors(textColor, selectedTextColor);
        }
    }

    public final void bindTab(int index, JsonParams info, TabData data) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        final TabItem ti = (TabItem) getChildAt(index);
        ti.bind(info, data);
    }

    public final void setTabLabel(int index, String label) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        final TabItem ti = (TabItem) getChildAt(index);
        ti.setLabel(label);
    }

    public final void setTabItem(int index, String icUrl, String icSelectedUrl) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        final TabItem ti = (TabItem) getChildAt(index);
        ti.updateItem(icUrl, icSelectedUrl);
    }

    public final boolean hasBadge() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            if (((TabItem) getChildAt(i)).hasBadge()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Largest badge height among tabs whose hasBadge is true, or 0 when there is none: heights 5
     * and 12 plus one unflagged tab give 12.
     */
    public final int maxBadgeHeight() {
        int badgeHeight = 0;
        if (hasBadge()) {
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (((TabItem) getChildAt(i)).hasBadge() &&
                        ((TabItem) getChildAt(i)).getBadgeHeight() > badgeHeight) {
                    badgeHeight = ((TabItem) getChildAt(i)).getBadgeHeight();
                }
            }
        }
        return badgeHeight;
    }

    public final void setAllLabelSize(int labelSize) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((TabItem) getChildAt(i)).setLabelSize(labelSize);
        }
    }

    public final void setAllBottomMargins(final int bottomMargin) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((TabItem) getChildAt(i)).setLabelBottomMargin(bottomMargin);
        }
    }
}
