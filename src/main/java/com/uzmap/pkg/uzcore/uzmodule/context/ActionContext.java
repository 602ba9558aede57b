package com.uzmap.pkg.uzcore.uzmodule.context;

import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * A page's request to its window: the "url" to open.
 */
public class ActionContext extends UZModuleContext {

    /**
     * Adds nothing to UZModuleContext; "url" is read from the arguments like any other key.
     */
    public ActionContext(String jsArgs, WebViewContract webView) {
        super(jsArgs, webView);
    }
}
