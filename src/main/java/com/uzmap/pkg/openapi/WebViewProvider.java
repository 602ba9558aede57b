/*
 * Wraps one frame, fixed at construction, so outside callers can reach it through getWebView.
 */
package com.uzmap.pkg.openapi;

import com.uzmap.pkg.uzcore.WebViewContract;

/**
 * Hands a frame to outside callers.
 */
public class WebViewProvider {

    private final WebViewContract webView;

    public WebViewProvider(WebViewContract webView) {
        this.webView = webView;
    }

    public WebViewContract getWebView() {
        return webView;
    }
}
