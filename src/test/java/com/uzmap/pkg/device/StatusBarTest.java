package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.external.SystemUtil;
import com.uzmap.pkg.uzcore.external.UiColors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    private Activity a;
    private Window w;

    @Before
    public void setUp() {
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(Activity.class).setup().get();
        w = a.getWindow();
        StatusBarInfo.cachedStatusBarHeight = 0;
        StatusBarInfo.cachedInsets = null;
    }

    private boolean flag(int f) {
        shadowOf(Looper.getMainLooper()).idle();
        return (w.getAttributes().flags & f) != 0;
    }

    @Test
    public void windowStyles() {
        StatusBarUtils.setFullScreen(a, true, true);
        assertTrue(flag(LayoutParams.FLAG_FULLSCREEN));
        assertEquals(4102, w.getDecorView().getSystemUiVisibility());
        StatusBarUtils.setFullScreen(a, false, true);
        assertTrue(!flag(LayoutParams.FLAG_FULLSCREEN) && (w.getDecorView().getSystemUiVisibility() & 4102) == 0);
        StatusBarUtils.setKeepScreenOn(a, true);
        assertTrue(flag(LayoutParams.FLAG_KEEP_SCREEN_ON));
        StatusBarUtils.setKeepScreenOn(a, false);
        assertTrue(!flag(LayoutParams.FLAG_KEEP_SCREEN_ON));
        StatusBarUtils.setSecureFlag(a, true);
        assertTrue(flag(LayoutParams.FLAG_SECURE));
        StatusBarUtils.setSecureFlag(a, false);
        assertTrue(!flag(LayoutParams.FLAG_SECURE));

        ColorDrawable bg = new ColorDrawable(0xff112233);
        StatusBarUtils.setStatusBarBackground(a, bg);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(bg, w.getDecorView().getRootView().getBackground());

        StatusBarUtils.applyStatusBarOnUi(a, 0xff00ff00, Integer.MAX_VALUE, true);
        assertTrue(flag(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        assertEquals(0xff00ff00, w.getStatusBarColor());
        assertTrue((w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        StatusBarUtils.applyStatusBarOnUi(a, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
        assertEquals(0xff00ff00, w.getStatusBarColor());
        assertEquals(0, w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        StatusBarUtils.setImmersiveOnUi(a);
        assertTrue(flag(LayoutParams.FLAG_TRANSLUCENT_STATUS));
        assertEquals(UiColors.statusBarColor, w.getStatusBarColor());
        assertEquals(1280, w.getDecorView().getSystemUiVisibility());
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, w.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void heightAndInsets() throws Exception {
        int bar = SystemUtil.getStatusBarHeight(a);
        assertTrue(bar > 0);
        assertEquals(bar, StatusBarInfo.getStatusBarHeight(a));
        assertNull(StatusBarInfo.getCutoutRect(a));
        JSONObject insets = StatusBarInfo.getInsetsMap(a).build();
        assertEquals(ScreenInfo.getInstance().pxToDp(bar), insets.getInt("top"));
        assertEquals(0, insets.getInt("left") + insets.getInt("right") + insets.getInt("bottom"));

        StatusBarInfo.cachedStatusBarHeight = 0;
        StatusBarInfo.cachedInsets = null;
        View decor = w.getDecorView();
        decor.getViewRootImpl().getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(100, 0, 220, 90), null, null));
        decor.requestApplyInsets();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, StatusBarInfo.getStatusBarHeight(a));
        assertEquals(new Rect(0, 90, 0, 0), StatusBarInfo.getCutoutRect(a));
        assertEquals(ScreenInfo.getInstance().pxToDp(90), StatusBarInfo.getInsetsMap(a).build().getInt("top"));
        assertEquals(0, CutoutHelper.getCutoutTopHeight(RuntimeEnvironment.getApplication()));
    }
}
