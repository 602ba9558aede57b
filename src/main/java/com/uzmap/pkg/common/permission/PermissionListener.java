package com.uzmap.pkg.common.permission;

/**
 * Told which button of the rationale dialog was chosen.
 */
public interface PermissionListener {

    void onRationaleAccepted(int requestCode);

    /**
     * Any button other than the positive one counts as denied.
     */
    void onRationaleDenied(int requestCode);
}
