package com.uzmap.pkg.common.access;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The guard over device identity: values that identify the device are read only while the app
 * holds READ_PHONE_STATE.
 */
public final class AccessGuard {

    /**
     * Passes when either the current IPC caller or this app holds it.
     */
    public static boolean isAllowed(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
