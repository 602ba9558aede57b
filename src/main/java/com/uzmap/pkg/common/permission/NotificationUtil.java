package com.uzmap.pkg.common.permission;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationUtil {

    /**
     * Whether the user lets the app post notifications; always true before API 24.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as enabled, as before API 24.
        return nm == null || nm.areNotificationsEnabled();
    }
}
