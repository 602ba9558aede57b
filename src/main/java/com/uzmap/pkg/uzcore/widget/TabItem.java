/*
 * One tab cell that stacks an icon, a label and a lazily made badge in a FrameLayout, driven by a
 * TabInfo that the setters write back into. create builds the views through init;
 * updateLabelLayout places icon and label by which of title and icon URL are present, and
 * updateIcon then sizes the icon. bind creates or refreshes the badge and must run before
 * setBadgeText or setBadgeVisible, which use the badge directly. Selection is shown by switching
 * the enabled state of label and icon.
 */
package com.uzmap.pkg.uzcore.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.ui.HtmlHelper;
import com.uzmap.pkg.uzcore.uzmodule.JsonParams;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;

public class TabItem extends FrameLayout {

    /**
     * Tab settings shared with the setters, which write new values back so that later layout
     * passes use them.
     */
    private TabInfo item;
    private TextView label;
    private ImageView icon;
    /**
     * Selection kept separately and returned by isSelected.
     */
    private boolean selectedFlag;
    private BadgeView badge;
    /**
     * Set by updateIcon when a local icon is at least as tall as its area; hasBadge returns this
     * flag, not whether a badge view exists.
     */
    private boolean badgeShown;
    private int badgeHeight = 0;
    int index;

    public TabItem(final Context context) {
        super(context);
    }

    public static TabItem create(final Context context, final TabInfo item) {
        final TabItem ti = new TabItem(context);
        ti.init(item);
        return ti;
    }

    private void updateIcon(final TabInfo item) {
        int labelOffset = 0;
        // With no icon URL nothing is loaded, and the badge flag and height stay as they were.
        if (StringUtil.isEmpty(item.iconUrl)) {
            return;
        }

        // Non-http URLs are loaded as a drawable through TabInfo and sized here; http URLs go to
        // the image loader below.
        if (!item.iconUrl.startsWith("http")) {
            Drawable drawable = item.getIconDrawable();
            int iconWidth = drawable.getIntrinsicWidth();
            int iconHeight = drawable.getIntrinsicHeight();
            // The intrinsic size goes through dipToPix, is divided by 4, then goes through
            // dipToPix again for the layout size; the height converted once is the one compared
            // with iconAreaHeight.
            iconHeight = UZCoreUtil.dipToPix(iconHeight) / 4;
            iconWidth = UZCoreUtil.dipToPix(iconWidth) / 4;
            int dpIconHeight = UZCoreUtil.dipToPix(iconHeight);
            int dpIconWidth = UZCoreUtil.dipToPix(iconWidth);
            icon.setImageDrawable(drawable);
            LayoutParams lp = (LayoutParams) icon.getLayoutParams();
            lp.width = dpIconWidth;
            lp.height = dpIconHeight;

            // A tall icon sits at the bottom, lifted by the label's bottom margin plus the text
            // size when the label shows. Example: an offset of 2 + 12 = 14, an icon height of 40
            // and an area of 30 give a badge height of 14 + 40 - 30 = 24.
            if (iconHeight >= item.iconAreaHeight) {
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
                if (View.GONE != label.getVisibility()) {
                    label.setIncludeFontPadding(false);
                    LayoutParams lpLabel = (LayoutParams) label.getLayoutParams();
                    lp.bottomMargin = lpLabel.bottomMargin + UZCoreUtil.dipToPix(item.textSize);
                    labelOffset = ScreenInfo.getInstance().pxToDp(lpLabel.bottomMargin) + item.textSize;
                }
                badgeShown = true;
                badgeHeight = labelOffset + iconHeight - item.iconAreaHeight;
            }

            icon.setLayoutParams(lp);
        } else {
            // createInstance runs before instance() so that the loader exists for displayImage.
            APICloudHttpClient.createInstance(getContext());
            APICloudHttpClient.ImageOption opt = APICloudHttpClient.builder(item.iconUrl);
            opt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            APICloudHttpClient.instance().displayImage(opt, icon);
        }
    }

    /**
     * 更新或者创建角标
     */
    private void updateBadge(final JsonParams bdInfo, final TabData data) {
        // The first bind creates the badge hidden, and bind then decides its visibility.
        if (badge == null) {
            badge = new BadgeView(getContext());
            badge.bind(bdInfo, data);

            int size = badge.getRadius() * 2;
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, size);

            lp.gravity = Gravity.CENTER_HORIZONTAL;
            // Centred, the badge shifts right by half its height plus offsetX: radius 8 and
            // offsetX 4 give a height of 16 and a left margin of 12.
            lp.leftMargin = size / 2 + badge.getOffsetX();
            lp.topMargin = badge.getOffsetY();
            badge.setMinWidth(size);
            badge.setLayoutParams(lp);
            badge.setVisibility(GONE);

            addView(badge);
        } else {
            badge.bind(bdInfo, data);
            int size = badge.getRadius() * 2;
            int originMinWidth = badge.getMinWidth();
            final int leftMargin = size / 2 + badge.getOffsetX();
            final int originLeftMargin = ((FrameLayout.LayoutParams) badge.getLayoutParams()).leftMargin;
            final int topMargin = badge.getOffsetY();
            final int originTopMargin = ((FrameLayout.LayoutParams) badge.getLayoutParams()).topMargin;

            // Layout params are replaced only when the size or a margin changed, so a plain text
            // update keeps the existing params.
            if (size != originMinWidth || leftMargin != originLeftMargin || topMargin != originTopMargin) {
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.leftMargin = leftMargin;
                lp.topMargin = topMargin;
                badge.setMinWidth(size);
                badge.setLayoutParams(lp);
            }
        }
    }

    private void updateLabelLayout(String label, String iconUrl) {
        LayoutParams lpIcon = (LayoutParams) icon.getLayoutParams();
        LayoutParams lpLabel = (LayoutParams) this.label.getLayoutParams();

        // Icon only: the label is hidden and the icon is centred.
        if (StringUtil.isEmpty(label) && !StringUtil.isEmpty(iconUrl)) {
            this.label.setVisibility(View.GONE);
            //重置layout params
            lpIcon.topMargin = 0;
            lpIcon.gravity = Gravity.CENTER;
            icon.setLayoutParams(lpIcon);
        } else if (StringUtil.isEmpty(iconUrl) && !StringUtil.isEmpty(label)) {
            icon.setVisibility(View.GONE);

            if (item.labelBottomMargin >= 0) {
                lpLabel.gravity = Gravity.BOTTOM | Gravity.CENTER;
            } else {
                lpLabel.gravity = Gravity.CENTER;
                lpLabel.bottomMargin = 0;
            }

            this.label.setLayoutParams(lpLabel);
        } else {
            icon.setVisibility(View.VISIBLE);
            lpIcon.topMargin = UZCoreUtil.dipToPix(5);
            lpIcon.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(lpIcon);

            lpLabel.gravity = Gravity.BOTTOM | Gravity.CENTER;
            this.label.setLayoutParams(lpLabel);
        }
    }

    /**
     * 设置标题文本距离底部的边距
     */
    public final void setLabelBottomMargin(final int bottomMargin) {
        // Stored in dp in TabInfo and applied in pixels.
        this.item.labelBottomMargin = bottomMargin;
        final LayoutParams labelLp = (LayoutParams) label.getLayoutParams();
        labelLp.bottomMargin = UZCoreUtil.dipToPix(bottomMargin);
        label.setLayoutParams(labelLp);
    }

    /**
     * 设置标题文本的颜色
     */
    public void setColors(final int textColor, final int selectedTextColor) {
        item.textColor = textColor;
        item.selectedTextColor = selectedTextColor;
        label.setTextColor(item.getTextColorList());
    }

    @SuppressWarnings("deprecation")
    void init(final TabInfo item) {
        this.item = item;
        icon = new ImageView(getContext());
        // Label and icon start disabled, the unselected look; setSelected enables them.
        icon.setEnabled(false);

        int widthAndHeight = UZCoreUtil.dipToPix(27);
        LayoutParams lpIcon = new LayoutParams(widthAndHeight, widthAndHeight);
        icon.setLayoutParams(lpIcon);
        addView(icon);

        label = new TextView(getContext());
        label.setTextColor(item.getTextColorList());
        label.setEnabled(false);
        label.setText(item.title);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
        label.setTypeface(Typeface.defaultFromStyle(item.textStyle));
        HtmlHelper.setHtml(label, item.html);
        label.setGravity(Gravity.CENTER);
        LayoutParams lpLabel = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A negative labelBottomMargin falls back to 2 dp.
        lpLabel.bottomMargin = UZCoreUtil.dipToPix(item.labelBottomMargin >= 0 ? item.labelBottomMargin : 2);
        label.setLayoutParams(lpLabel);
        addView(label);

        // Runs before updateIcon, which reads the label visibility and margin set here.
        updateLabelLayout(item.title, item.iconUrl);
        updateIcon(item);
    }

    /**
     * 动态更新tab的角标或角标数值
     */
    public final void bind(final JsonParams info, TabData data) {
        updateBadge(info, data);

        // Missing or null text shows the badge as it is; "0" hides it and keeps the old text; any
        // other value becomes the badge text.
        if (!info.isNull("text")) {
            String text = info.optString("text");
            setBadgeVisible(!"0".equals(text));
            if (!"0".equals(text)) {
                setBadgeText(text);
            }
        } else {
            setBadgeVisible(true);
        }
    }

    public final void setBadgeText(String text) {
        badge.setBadgeText(text);
    }

    /**
     * Empty URLs keep the current icons. The layout follows, so a label-only tab shows a new icon.
     */
    public void updateItem(String icUrl, String icSelectedUrl) {
        if (!StringUtil.isEmpty(icUrl)) {
            item.iconUrl = icUrl;
        }
        if (!StringUtil.isEmpty(icSelectedUrl)) {
            item.selectedIconUrl = icSelectedUrl;
        }
        updateLabelLayout(item.title, item.iconUrl);
        updateIcon(item);
    }

    /**
     * Visibility changes only when it differs from the current state.
     */
    public final void setBadgeVisible(boolean visible) {
        int targetVisibility = visible ? View.VISIBLE : View.GONE;
        if (targetVisibility != badge.getVisibility()) {
            badge.setVisibility(targetVisibility);
        }
    }

    public boolean hasBadge() {
        return badgeShown;
    }

    public int getBadgeHeight() {
        return badgeHeight;
    }

    /**
     * 设置标题文本的字号
     */
    public void setLabelSize(final int textSize) {
        // Written to TabInfo as well, so updateIcon's badge height uses the new size.
        this.item.textSize = textSize;
        this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setLabel(String label) {
        // The title in TabInfo is updated as well, so a later updateItem lays out with it.
        item.title = label;
        this.label.setText(label);
    }

    @Override
    public final boolean isSelected() {
        return selectedFlag;
    }

    @Override
    public final void setSelected(final boolean isSelected) {
        // Repeating the current state returns early; selectedFlag is assigned after the base call
        // and the child updates.
        if (isSelected() == isSelected) {
            return;
        }
        super.setSelected(isSelected);
        label.setEnabled(isSelected);
        icon.setEnabled(isSelected);
        selectedFlag = isSelected;
    }

}
