/*
 * Computes the status bar height and the screen's safe-area insets. On API 28 and above it prefers
 * display-cutout values, otherwise it falls back to SystemUtil's status bar height. Results are
 * cached in static fields after the first call.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.external.SystemUtil;

public class StatusBarInfo {

    /**
     * 0 means not yet computed, so a device whose height resolves to 0 is queried again on every
     * call.
     */
    static int cachedStatusBarHeight = 0;
    static com.uzmap.pkg.uzcore.external.JsonBuilder cachedInsets = null;

    public static int getStatusBarHeight(Context context){
        if (cachedStatusBarHeight > 0){
            return cachedStatusBarHeight;
        }
        int h = 0;
        if (Build.VERSION.SDK_INT >= 28) {
            h = CutoutHelper.getCutoutTopHeight(context);
        }
        cachedStatusBarHeight = h == 0 ? SystemUtil.getStatusBarHeight(context) : h;
        return cachedStatusBarHeight;
    }
    public static com.uzmap.pkg.uzcore.external.JsonBuilder getInsetsMap(Context context){

        if (null != cachedInsets){
            return cachedInsets;
        }
        // The builder is cached before it is filled, and every inset is converted from pixels to
        // dp.
        cachedInsets = new com.uzmap.pkg.uzcore.external.JsonBuilder();
        Rect insets = getCutoutRect(context);
        // Without a usable cutout only the top inset is set, from the status bar height; the other
        // sides stay 0.
        if (null == insets){
            insets = new Rect();
            insets.top = SystemUtil.getStatusBarHeight(context);
        }
        cachedInsets.put("top", ScreenInfo.getInstance().pxToDp(insets.top));
        cachedInsets.put("left", ScreenInfo.getInstance().pxToDp(insets.left));
        cachedInsets.put("right", ScreenInfo.getInstance().pxToDp(insets.right));
        cachedInsets.put("bottom", ScreenInfo.getInstance().pxToDp(insets.bottom));
        return cachedInsets;
    }

    public static Rect getCutoutRect(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        return CutoutHelper.getSafeAreaRect(context);
    }
}
