package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.uzmodule.internal.ModuleCallback;

import org.json.JSONObject;

/**
 * One call from a page: its arguments, and its callback (the "cbId" argument) that results reach
 * through the page's function {@value #CALLBACK}(cbId, result, delete).
 */
public class UZModuleContext extends JsonParams implements ModuleCallback {

    public static final String CALLBACK = "_uzcb";

    protected final WebViewContract mWebView;
    private final int cbId;
    /**
     * Volatile, so an interrupt on one thread is seen by a callback running on another.
     */
    private volatile boolean interrupted;

    public UZModuleContext(String jsArgs, WebViewContract webView) {
        super(jsArgs);
        mWebView = webView;
        // -1 stands for no callback: callback() then sends nothing and hasCallback() is false.
        cbId = optInt("cbId", -1);
    }

    public Context getContext() {
        return mWebView.getView().getContext();
    }

    /**
     * Hands a result to the page's callback; delete tells the page it is the last one.
     */
    @Override
    public void success(JSONObject ret, boolean delete) {
        // String.valueOf turns a null result into "null", so the page gets null.
        callback(String.valueOf(ret), delete);
    }

    /**
     * Later results are dropped.
     */
    @Override
    public void interrupt() {
        interrupted = true;
    }

    protected void callback(String ret, boolean delete) {
        if (interrupted || cbId < 0 || mWebView.isDestroyed()) {
            return;
        }
        // ret goes into the script as is and must be a JS literal. Example: cbId 3, ret {"a":1},
        // delete true gives window._uzcb && _uzcb(3,{"a":1},true); the guard skips pages without
        // the function.
        mWebView.execScript("window." + CALLBACK + " && " + CALLBACK + "(" + cbId + "," + ret + "," + delete + ");");
    }

    protected boolean hasCallback() {
        return cbId >= 0;
    }
}
