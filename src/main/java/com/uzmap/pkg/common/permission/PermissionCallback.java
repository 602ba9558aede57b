/*
 * Receives the request code and the permissions of a denied request.
 */
package com.uzmap.pkg.common.permission;

public interface PermissionCallback {

    void onPermissionsDenied(int requestCode, String[] permissions);
}
