package com.uzmap.pkg.device;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Tells vendor systems apart by their build and system properties.
 */
public final class RomUtils {

    public static boolean isMiui() {
        // Any non-empty version name counts as MIUI.
        return getProperty("ro.miui.ui.version.name").length() > 0;
    }

    /**
     * The MIUI version number ("V9" gives 9), or -1 when it is not MIUI or cannot be read.
     */
    public static int getMiuiVersion() {
        String name = getProperty("ro.miui.ui.version.name");
        try {
            // Non-digits are removed, so "V12" gives 12. An empty name fails parsing and gives -1.
            return Integer.parseInt(name.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isMeizu() {
        // Meizu by maker, or by Flyme in the build's display string.
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER)
                || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"));
    }

    private static String getProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure, or
            // a null value, gives "".
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
