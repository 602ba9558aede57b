/*
 * Horizontal row of an optional small icon followed by a label. Both start hidden, and each one
 * shows once its setter gets content. The icon size is taken from the loaded drawable, and the
 * label takes HTML, colour, size and style.
 */
package com.uzmap.pkg.uzcore.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uzmap.pkg.drawable.DrawableUtil;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.ui.HtmlHelper;

public class IconTextView extends LinearLayout {

    private ImageView icon;
    private TextView label;

    public IconTextView(final Context context) {
        super(context);
        initViews();
    }

    /**
     * Null, "" and the literal string "null" all count as empty.
     */
    private boolean isEmpty(final String text) {
        return TextUtils.isEmpty(text) || "null".equals(text);
    }

    @SuppressWarnings("deprecation")
    void initViews() {
        this.setOrientation(HORIZONTAL);

        // Default icon box of 17 dp, replaced once setIcon sizes it from the drawable.
        final int widthAndHeight = UZCoreUtil.dipToPix(17);

        icon = new ImageView(getContext());
        icon.setVisibility(View.GONE);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams iconP = new LayoutParams(widthAndHeight, widthAndHeight);
        icon.setLayoutParams(iconP);
        addView(icon);

        label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setVisibility(View.GONE);

        // The label fills the rest of the row with centred text.
        LayoutParams labelP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        label.setLayoutParams(labelP);
        addView(label);
    }

    public void setLabelColor(final int color) {
        label.setTextColor(color);
    }

    public void setLabelSize(final int dimenUnit, final float textSize) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setLabelHtml(final String html) {
        HtmlHelper.setHtml(label, html);
    }

    public void setLabelStyle(final int style) {
        label.setTypeface(Typeface.defaultFromStyle(style));
    }

    /**
     * An empty or "null" URL leaves the icon as it was. Otherwise the drawable's intrinsic size
     * goes through dipToPix, is divided by 4 and goes through dipToPix again to become the icon's
     * width and height, and the icon is then shown.
     */
    public void setIcon(final String iconUrl) {
        if (!isEmpty(iconUrl)) {
            Drawable drawable = DrawableUtil.createBitmapDrawable(iconUrl);
            int iconWidth = drawable.getIntrinsicWidth();
            int iconHeight = drawable.getIntrinsicHeight();
            iconWidth = UZCoreUtil.dipToPix(iconWidth) / 4;
            iconHeight = UZCoreUtil.dipToPix(iconHeight) / 4;

            int dpIconHeight = UZCoreUtil.dipToPix(iconHeight);
            int dpIconWidth = UZCoreUtil.dipToPix(iconWidth);
            icon.setImageDrawable(drawable);
            LayoutParams lp = (LayoutParams) icon.getLayoutParams();
            lp.width = dpIconWidth;
            lp.height = dpIconHeight;
            icon.setLayoutParams(lp);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void setMinWidth(final int width) {
        setMinimumWidth(width);
    }

    /**
     * Setting text, even empty text, makes the label visible.
     */
    public void setLabelText(final String text) {
        label.setText(text);
        label.setVisibility(View.VISIBLE);
    }

}
