/*
 * Holds one request together with an optional listener and an optional callback. onClick first
 * tells the listener which choice was made, then acts on it.
 */
package com.uzmap.pkg.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.uzmap.pkg.permission.impl.PermissionHandler;

/**
 * Answers the rationale dialog: the positive button requests the permissions, the negative one
 * reports the denial.
 */
public class PermissionDialogHandler implements DialogInterface.OnClickListener {
    /**
     * Must be an Activity, because the positive branch casts it.
     */
    private final Context context;
    private final PermissionRequest request;
    private final PermissionCallback callback;
    private final PermissionListener listener;

    public PermissionDialogHandler(Context context, PermissionRequest request,
                                   PermissionCallback callback, PermissionListener listener) {
        this.context = context;
        this.request = request;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, the neutral one included, counts as a refusal.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (listener != null) {
                listener.onRationaleAccepted(request.requestCode);
            }
            PermissionHandler.of((Activity) context).requestPermissions(request.requestCode, request.permissions);
        } else {
            if (listener != null) {
                listener.onRationaleDenied(request.requestCode);
            }
            // The callback hears of the refusal only when the request sets cancelIfDenied, and
            // only if a callback was given.
            if (request.cancelIfDenied && callback != null) {
                callback.onPermissionsDenied(request.requestCode, request.permissions);
            }
        }
    }
}
