/*
 * Exposes the device's Android API level, read once at class load.
 */
package com.uzmap.pkg.uzcore.external;

import android.os.Build;

public final class SystemInfo {

    public static final int sdkVersion = Build.VERSION.SDK_INT;
}
