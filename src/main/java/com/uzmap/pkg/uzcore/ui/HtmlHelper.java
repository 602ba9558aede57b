package com.uzmap.pkg.uzcore.ui;

import android.text.Html;
import android.widget.TextView;

import com.uzmap.pkg.util.StringUtil;

public final class HtmlHelper {

    /**
     * Shows the html as styled text; empty html leaves the text as it is.
     */
    @SuppressWarnings("deprecation")
    public static void setHtml(TextView view, String html) {
        if (!StringUtil.isEmpty(html)) {
            // fromHtml without flags is deprecated from API 24, hence the suppression.
            view.setText(Html.fromHtml(html));
        }
    }
}
