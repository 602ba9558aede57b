package com.uzmap.pkg.uzcore.config;

import android.content.Context;
import android.graphics.Typeface;

import com.uzmap.pkg.uzcore.RuntimeContext;

import java.util.HashMap;
import java.util.Map;

public final class FontRegistry {

    /**
     * The fonts that the widget's "font" preference lists (comma-separated font files under the
     * widget's root), keyed by file name without extension. A file that is no font is left out.
     */
    public static Map<String, Typeface> getFonts() {
        Map<String, Typeface> fonts = new HashMap<String, Typeface>();
        Context context = RuntimeContext.getInstance().getContext();
        WidgetConfig config = WidgetConfig.fromAssets(context);
        String list = config.getPreference("font");
        if (list == null) {
            return fonts;
        }
        // With the asset root this gives "widget/", so "fonts/a.ttf" opens the asset
        // "widget/fonts/a.ttf".
        String assetDir = config.getRootPath().substring("file:///android_asset/".length());
        for (String path : list.split(",")) {
            path = path.trim();
            String name = path.substring(path.lastIndexOf('/') + 1);
            // "a.ttf" becomes "a"; a name whose only dot leads, as ".ttf", is kept whole. Two
            // files of one name: the later one wins.
            if (name.lastIndexOf('.') > 0) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            try {
                fonts.put(name, Typeface.createFromAsset(context.getAssets(), assetDir + path));
            } catch (RuntimeException e) {
                // not a font
            }
        }
        return fonts;
    }
}
