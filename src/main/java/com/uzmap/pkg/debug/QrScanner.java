package com.uzmap.pkg.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.external.ToastUtil;

/**
 * Asks a scanner app for the tool's address; the start hands the result to onResult, and an
 * "ip:port" or "ws://ip:port" text goes to the dialog.
 */
public final class QrScanner {

    /**
     * onResult claims every result with this code.
     */
    public static final int REQUEST_CODE = 0x7d01;
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    static final String EXTRA_RESULT = "SCAN_RESULT";

    /**
     * The dialog of the latest start gets the result.
     */
    private static DebugDialog dialog;

    public static void start(Activity activity, DebugDialog dialog) {
        QrScanner.dialog = dialog;
        try {
            activity.startActivityForResult(new Intent(ACTION_SCAN), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(CoreUtils.SCANNER_MISSING);
        }
    }

    /**
     * True when the result was the scanner's.
     */
    public static boolean onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // A cancelled scan or no data is still consumed.
        String text = data != null ? data.getStringExtra(EXTRA_RESULT) : null;
        if (resultCode == Activity.RESULT_OK && text != null && dialog != null) {
            if (text.startsWith("ws://")) {
                text = text.substring(5);
            }
            int i = text.lastIndexOf(':');
            dialog.saveAndConnect(i < 0 ? text : text.substring(0, i), i < 0 ? "" : text.substring(i + 1));
        }
        return true;
    }
}
