/*
 * Click listener type with a nested callback that reports a chosen index and an extra value.
 */
package com.uzmap.pkg.uzcore.widget;

import android.view.View;

public interface ItemClickListener extends View.OnClickListener {

    public interface ResultListener {
        public void onResult(int index, Object extra);
    }

}
