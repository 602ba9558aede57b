package com.uzmap.pkg.base.debug;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The sync's progress: files done of the total, with the current name.
 */
public class DebugProgressDialog extends ProgressDialog {

    public DebugProgressDialog(Context context) {
        super(context);
    }

    /**
     * Back and outside touches cannot cancel it, so only code dismisses it.
     */
    public void init() {
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setProgress(String fileName, int progress, int total) {
        setMessage(fileName);
        // Max goes first, since ProgressBar clamps progress to the current max.
        setMax(total);
        setProgress(progress);
    }
}
