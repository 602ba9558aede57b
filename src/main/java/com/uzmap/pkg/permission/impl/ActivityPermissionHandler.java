/*
 * Handles permission requests for an Activity host and treats the name "OP_POST_NOTIFICATION" as a
 * pseudo-permission alongside runtime permissions. requestPermissions sends the real permissions
 * through ActivityCompat with the caller's request code. For the pseudo-permission it opens the
 * notification settings screen when notifications are off. showRationaleDialog builds a
 * non-cancelable dialog whose buttons feed a PermissionDialogHandler, wired to the activity when
 * it implements the callback or listener interfaces.
 */
package com.uzmap.pkg.permission.impl;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import com.uzmap.pkg.common.dialog.CommonDialog;
import com.uzmap.pkg.common.permission.NotificationUtil;
import com.uzmap.pkg.common.permission.PermissionCallback;
import com.uzmap.pkg.common.permission.PermissionDialogHandler;
import com.uzmap.pkg.common.permission.PermissionListener;
import com.uzmap.pkg.common.permission.PermissionRequest;
import com.uzmap.pkg.util.StringList;

class ActivityPermissionHandler extends PermissionHandler<Activity> {

    public ActivityPermissionHandler(final Activity activity) {
        super(activity);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public void requestPermissions(int requestCode, String... permissions) {
        // The pseudo-permission cannot go through the runtime permission API, so it is held aside
        // while every other name is kept in order.
        StringList normalPermissions = new StringList(permissions.length);
        String notificationOp = null;
        for (String op : permissions) {
            if ("OP_POST_NOTIFICATION".equals(op)) {
                notificationOp = "OP_POST_NOTIFICATION";
            } else {
                normalPermissions.add(op);
            }
        }

        String[] normalPermissionsArray = normalPermissions.toArray();
        // Skips the runtime request when only the pseudo-permission was asked for. A call with
        // just "OP_POST_NOTIFICATION" gives an empty array, so only the settings branch can run.
        if (normalPermissionsArray != null && normalPermissionsArray.length > 0) {
            ActivityCompat.requestPermissions(getHost(), normalPermissionsArray, requestCode);
        }

        if (notificationOp != null && !NotificationUtil.isNotificationEnabled(getHost())) {
            // 打开通知消息设置页面
            com.uzmap.pkg.util.IntentFactory.openNotificationSettings(getHost());
        }
    }

    @Override
    public void showRationaleDialog(String title, String desc, String msg, int requestCode, boolean cancelIfDenied, String... permissions) {
        // The host activity serves as callback and listener only if it implements those
        // interfaces; otherwise null is passed for each.
        Context context = getContext();
        PermissionCallback callback = null;
        if (context instanceof PermissionCallback) {
            callback = (PermissionCallback) context;
        }
        PermissionListener listener = null;
        if (context instanceof PermissionListener) {
            listener = (PermissionListener) context;
        }
        PermissionRequest request = new PermissionRequest(desc, msg, title, requestCode, cancelIfDenied, permissions);
        PermissionDialogHandler dialogHandler = new PermissionDialogHandler(context, request, callback, listener);

        CommonDialog.Builder builder = new CommonDialog.Builder(context, null);
        builder.setMessage(request.message);
        builder.setCancelable(false);
        builder.setTitle(title);
        // desc labels the positive button and msg the negative one, and both clicks go to the same
        // handler built from the request.
        builder.setPositiveButton(desc, dialogHandler);
        builder.setNegativeButton(msg, dialogHandler);
        builder.create().show();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        // For the notification pseudo-permission the answer is simply whether notifications are
        // currently enabled, not a platform rationale flag.
        if ("OP_POST_NOTIFICATION".equals(permission)) {
            return NotificationUtil.isNotificationEnabled(getHost());
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

}
