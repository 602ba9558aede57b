package com.uzmap.pkg.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class CommonDialog {

    /**
     * An AlertDialog builder that tells the listener, when given, once the dialog is dismissed.
     */
    public static class Builder extends AlertDialog.Builder {

        /**
         * With a null listener, no dismiss listener is set.
         */
        public Builder(Context context, DialogInterface.OnDismissListener listener) {
            super(context);
            if (listener != null) {
                setOnDismissListener(listener);
            }
        }
    }
}
