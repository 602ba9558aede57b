/*
 * Static helpers that change an Activity window's status bar, fullscreen, keep-screen-on, secure
 * and cutout settings, mostly by editing window flags and system UI visibility bits. The OnUi
 * methods, setSecureFlag and the background setters post their work with runOnUiThread; the others
 * act on the window directly. setImmersive records in immersiveSet that immersive mode is on,
 * after which setFullScreen stops toggling KeyboardAssist. applyStatusBarStyle chooses one route
 * for dark status bar icons among two reflection hooks and the standard light-status-bar flag.
 */
package com.uzmap.pkg.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.uzmap.pkg.drawable.ViewStyler;
import com.uzmap.pkg.uzcore.external.KeyboardAssist;
import com.uzmap.pkg.uzcore.external.UiColors;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarUtils {
    /**
     * Cached once; every version check in this class compares against it.
     */
    static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Set by setImmersive and not cleared anywhere in this class; once true, setFullScreen leaves
     * KeyboardAssist alone.
     */
    static boolean immersiveSet = false;

    /**
     * On Lollipop and later paints the status bar black, then removes the root view's background
     * on the UI thread, only when it has one.
     */
    public static void resetStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.BLACK);
        }

        View decorView = window.getDecorView();
        final View rootView = decorView.getRootView();
        Drawable background = rootView.getBackground();
        if (background != null) {
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            ViewStyler.setBackground(rootView, null);
                        }
                    }
            );
        }
    }

    /**
     * Posts applyStatusBarStyle to the UI thread; passing Integer.MAX_VALUE for either color
     * leaves that color unchanged.
     */
    public static void applyStatusBarOnUi(final Activity activity, final int statusBarColor, final int taskDescColor, final boolean dark) {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        applyStatusBarStyle(activity, statusBarColor, taskDescColor, dark);
                    }
                }
        );
    }

    public static void setStatusBarBackground(Activity activity, Drawable background) {
        if (background != null && background instanceof ColorDrawable) {
            ColorDrawable drawable = (ColorDrawable) background;
            int opacity = drawable.getOpacity();
            // Only ColorDrawables whose getOpacity() is not TRANSLUCENT are applied; anything else
            // is ignored.
            if (PixelFormat.TRANSLUCENT != opacity) {
                View decorView = activity.getWindow().getDecorView();
                final View rootView = decorView.getRootView();

                activity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                ViewStyler.setBackground(rootView, drawable);
                            }
                        }
                );
            }
        }
    }


    /**
     * Sets or clears FLAG_FULLSCREEN; with allStatusBar it also writes system UI visibility bits,
     * and it toggles KeyboardAssist to match unless setImmersive has already run.
     */
    public static void setFullScreen(Activity activity, boolean fullscreen, boolean allStatusBar) {
        Window window = activity.getWindow();
        LayoutParams attrs = window.getAttributes();
        if (fullscreen) {
            attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);

        } else {
            attrs.flags &= ~LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
        }

        if (allStatusBar) {
            int visibility;
            if (fullscreen) {
                // Replaces the whole visibility value instead of adding bits to the current one.
                visibility = 4102;
            } else {
                visibility = window.getDecorView().getSystemUiVisibility();
                // -4103 is the bitwise complement of 4102, so this clears exactly the bits the
                // fullscreen branch sets and keeps every other bit.
                visibility &= -4103;
            }

            window.getDecorView().setSystemUiVisibility(visibility);
        }

        if (!immersiveSet) {
            toggleKeyboardAssist(activity, fullscreen);
        }
    }

    /**
     * Only on Android P and later: lets the window lay out into short-edge display cutouts; older
     * versions are left untouched.
     */
    private static void enableCutoutMode(Window window) {
        if (sdkInt >= Build.VERSION_CODES.P) {
            LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
    }

    /**
     * Adds or removes FLAG_KEEP_SCREEN_ON and returns true in both cases.
     */
    public static boolean setKeepScreenOn(Activity activity, boolean keepOn) {
        Window window = activity.getWindow();
        LayoutParams attrs = window.getAttributes();
        if (keepOn) {
            attrs.flags = (LayoutParams.FLAG_KEEP_SCREEN_ON | attrs.flags);
            window.setAttributes(attrs);
        } else {
            attrs.flags = (~LayoutParams.FLAG_KEEP_SCREEN_ON & attrs.flags);
            window.setAttributes(attrs);
        }
        return true;
    }

    /**
     * Reads a static dark-icon flag and a per-window flags field by reflection, then sets or
     * clears that flag; any missing field or access error is caught and reported as false.
     */
    private static boolean setMeizuDarkIcon(Window window, boolean dark) {
        boolean result;
        try {
            LayoutParams attrs = window.getAttributes();
            Field darkFlag = LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int darkFlagValue = darkFlag.getInt(null);
            int flags = meizuFlags.getInt(attrs);
            if (dark) {
                flags |= darkFlagValue;
            } else {
                flags &= ~darkFlagValue;
            }
            meizuFlags.setInt(attrs, flags);
            window.setAttributes(attrs);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Posts setImmersive to the UI thread.
     */
    public static void setImmersiveOnUi(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImmersive(activity);
            }
        });
    }

    public static void setSecureFlag(final Activity activity, final boolean secure) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                // secure=true sets FLAG_SECURE; secure=false clears it.
                if (!secure) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    return;
                }
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    /**
     * Looks up a dark-mode flag and a setExtraFlags(value, mask) window method by reflection. Dark
     * passes the flag as both value and mask, so it is set; light passes 0 with the flag as mask,
     * so it is cleared. A null window or any reflection failure returns false.
     */
    private static boolean setMiuiDarkIcon(Window window, boolean dark) {
        boolean result = true;
        try {
            if (window == null) {
                result = false;
            } else {
                Class windowClass = window.getClass();
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field darkModeField = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = darkModeField.getInt(layoutParamsClass);
                Method setExtraFlags = windowClass.getMethod("setExtraFlags", new Class[]{Integer.TYPE, Integer.TYPE});
                if (dark) {
                    Object[] setArgs = new Object[2];
                    setArgs[0] = Integer.valueOf(darkModeFlag);
                    setArgs[1] = Integer.valueOf(darkModeFlag);
                    setExtraFlags.invoke(window, setArgs);
                } else {
                    Object[] clearArgs = new Object[2];
                    clearArgs[0] = Integer.valueOf(0);
                    clearArgs[1] = Integer.valueOf(darkModeFlag);
                    setExtraFlags.invoke(window, clearArgs);
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Only disables KeyboardAssist; window flags and colors are left as they are.
     */
    public static void restoreStatusBar(Activity activity) {
        KeyboardAssist.disable(activity);
    }

    /**
     * Does nothing below KitKat. Otherwise colors the status bar on Lollipop and later, rewrites
     * the window flags, sets a fixed system UI visibility, enables KeyboardAssist, allows cutout
     * layout and marks immersiveSet.
     */
    public static void setImmersive(Activity activity) {
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(UiColors.statusBarColor);
            }

            window.clearFlags(201326592);
            LayoutParams attrs = window.getAttributes();
            int flags = attrs.flags;
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                flags |= LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }

            flags |= LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // addFlags ORs into the current flags, so passing the read-back flags only adds
            // FLAG_TRANSLUCENT_STATUS and, on Lollipop and later,
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            window.addFlags(flags);
            window.getDecorView().setSystemUiVisibility(1280);
            // Still subject to the adjust-pan check in toggleKeyboardAssist.
            toggleKeyboardAssist(activity, true);
            enableCutoutMode(window);
            immersiveSet = true;
        }
    }

    /**
     * Integer.MAX_VALUE marks a color as not to be changed. Dark icons go through at most one
     * route, tried in order: setMiuiDarkIcon when RomUtils.isMiui() holds and the device is below
     * Android M or the ROM version is below 9, setMeizuDarkIcon when RomUtils.isMeizu() holds
     * below Android N, otherwise the light-status-bar flag on Android M and later; on KitKat and
     * Lollipop with neither ROM nothing changes.
     */
    private static void applyStatusBarStyle(Activity activity, int statusBarColor, int taskDescColor, boolean dark) {
        Window window = activity.getWindow();
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {

            if (Integer.MAX_VALUE != statusBarColor) {
                // setStatusBarColor takes effect only with translucent status cleared and system
                // bar background drawing on, so both flags are set first.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
            }

            if (Integer.MAX_VALUE != taskDescColor) {
                // Null label and icon leave only the color in the task description.
                ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(null, null, taskDescColor);
                activity.setTaskDescription(description);
            }
        }

        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            if (RomUtils.isMiui() && (sdkInt < Build.VERSION_CODES.M || RomUtils.getMiuiVersion() < 9)) {
                setMiuiDarkIcon(window, dark);
            } else if (RomUtils.isMeizu() && sdkInt < Build.VERSION_CODES.N) {
                setMeizuDarkIcon(window, dark);
            } else if (sdkInt >= Build.VERSION_CODES.M) {
                int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
                boolean lightMode = (systemUiVisibility & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // Writes only when the current state differs: dark=true needs
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR set, which gives dark icons; dark=false needs it
                // clear.
                if (dark != lightMode) {
                    if (dark) {
                        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }

                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * Toggles KeyboardAssist, only when the adjust-pan bit of softInputMode is clear.
     */
    private static void toggleKeyboardAssist(Activity activity, boolean enable) {
        Window window = activity.getWindow();
        LayoutParams attrs = window.getAttributes();
        // E.g. ADJUST_RESIZE (0x10) masks to 0, so KeyboardAssist is toggled; ADJUST_PAN (0x20)
        // and ADJUST_NOTHING (0x30) both keep the 0x20 bit, so it is skipped.
        int softInputMode = attrs.softInputMode & LayoutParams.SOFT_INPUT_ADJUST_PAN;
        if (0 == softInputMode) {
            if (enable) {
                KeyboardAssist.enable(activity);
            } else {
                KeyboardAssist.disable(activity);
            }
        }
    }
}
