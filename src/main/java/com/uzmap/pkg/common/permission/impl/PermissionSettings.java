package com.uzmap.pkg.common.permission.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class PermissionSettings {

    /**
     * The app's own settings page, where its permissions are granted.
     */
    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme names this app, so its own page opens.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        return intent;
    }
}
