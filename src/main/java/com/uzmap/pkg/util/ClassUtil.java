/*
 * Checks by name whether a class can be loaded, returning null or false instead of throwing, and
 * offers two fixed probes for optional libraries.
 */
package com.uzmap.pkg.util;

public final class ClassUtil {

    public static boolean isClassPresent(String name) {
        return loadClassOrNull(name) != null;
    }

    public static Class<?> loadClassOrNull(String className) {
        Class<?> out;
        try {
            // A ClassNotFoundException, or a NullPointerException for a null name, yields null.
            out = Class.forName(className);
        } catch (Exception e) {
            out = null;
        }

        return out;
    }

    public static boolean isMultiDexPresent() {
        return isClassPresent("android.support.multidex.MultiDex");
    }

    public static boolean isAppContextPresent() {
        return isClassPresent("com.apicloud.deepengine.AppContext");
    }
}
