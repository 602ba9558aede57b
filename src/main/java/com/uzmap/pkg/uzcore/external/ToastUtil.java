/*
 * Shows text in a short toast from a Runnable handed to MainThreadUtil.runOnMainThread.
 */
package com.uzmap.pkg.uzcore.external;

import android.widget.Toast;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.util.MainThreadUtil;

public final class ToastUtil {

    public static void show(final String text) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The context is fetched when the Runnable runs, not when show is called.
                Toast.makeText(RuntimeContext.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
