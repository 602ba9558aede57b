/*
 * Keeps a host object, fixed at construction, and declares the permission calls that subclasses
 * carry out through it. The of factory returns an ActivityPermissionHandler for an activity host,
 * so callers can ask for permissions without naming the subclass.
 */
package com.uzmap.pkg.permission.impl;

import android.app.Activity;
import android.content.Context;

/**
 * Asks for runtime permissions on behalf of a host.
 */
public abstract class PermissionHandler<T> {
    private final T host;

    public PermissionHandler(T host) {
        this.host = host;
    }

    public static PermissionHandler<Activity> of(Activity activity) {
        return new ActivityPermissionHandler(activity);
    }

    public T getHost() {
        return host;
    }

    public abstract Context getContext();

    /**
     * Permissions are passed as varargs, so a call may name one, several or none.
     */
    public abstract void requestPermissions(int requestCode, String... permissions);

    public abstract void showRationaleDialog(String title, String desc, String msg, int requestCode, boolean cancelIfDenied, String... permissions);

    public abstract boolean shouldShowRationale(String permission);
}
