/*
 * An ImageView built from code; it adds only the context constructor.
 */
package com.uzmap.pkg.base.view;

import android.content.Context;
import android.widget.ImageView;

public class BaseImageView extends ImageView {

    public BaseImageView(Context context) {
        super(context);
    }
}
