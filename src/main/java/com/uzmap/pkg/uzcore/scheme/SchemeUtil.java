package com.uzmap.pkg.uzcore.scheme;

import android.content.Context;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.config.WidgetConfig;

import java.io.File;

public final class SchemeUtil {

    /**
     * widget:// becomes the widget's root and fs:// the app's external files dir; other urls stay.
     */
    public static String convert(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("widget://")) {
            return WidgetConfig.ASSET_ROOT + url.substring("widget://".length());
        }
        if (url.startsWith("fs://")) {
            Context context = RuntimeContext.getInstance().getContext();
            // This is null when shared storage is unavailable, and the internal files dir is then
            // used.
            File dir = context.getExternalFilesDir(null);
            return "file://" + (dir != null ? dir : context.getFilesDir()).getAbsolutePath() + "/"
                    + url.substring("fs://".length());
        }
        return url;
    }
}
