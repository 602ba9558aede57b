/*
 * Holds the message, request code, denial flag and permission names of one request; the fields
 * cannot be reassigned.
 */
package com.uzmap.pkg.common.permission;

/**
 * One permission request as the rationale dialog shows and answers it.
 */
public class PermissionRequest {
    public final String message;
    public final int requestCode;
    public final boolean cancelIfDenied;
    public final String[] permissions;

    public PermissionRequest(String message, String cancelText, String title, int requestCode,
                             boolean cancelIfDenied, String... permissions) {
        this.message = message;
        this.requestCode = requestCode;
        this.cancelIfDenied = cancelIfDenied;
        // The varargs array is stored as passed, not copied.
        this.permissions = permissions;
    }
}
