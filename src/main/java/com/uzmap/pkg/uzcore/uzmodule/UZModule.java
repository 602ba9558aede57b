package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;

import com.uzmap.pkg.util.MainThreadUtil;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.frame.FrameHost;

/**
 * The base of modules. A page calls a module's public methods that take a UZModuleContext;
 * a module is created with its frame and released with it.
 */
public class UZModule {

    protected WebViewContract mWebView;
    /** The frame's host (window). */
    protected FrameHost mEngine;
    private String mModuleName;
    ModuleManager mManager;

    public UZModule(WebViewContract webView) {
        mWebView = webView;
        mEngine = webView.getHost();
    }

    public final void setModuleName(String name) {
        mModuleName = name;
    }

    public final String getModuleName() {
        return mModuleName;
    }

    /** The manager that created this module, null before. */
    public final ModuleManager getManager() {
        return mManager;
    }

    /** True while the module's frame lives. */
    protected final boolean valid() {
        // release() nulls mWebView, so this is false after release as well as once the view is
        // destroyed.
        return mWebView != null && !mWebView.isDestroyed();
    }

    public final void runOnUiThread(Runnable r) {
        MainThreadUtil.runOnMainThread(r);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called when the frame opens a new page and when the module is released. */
    protected void onClean() {
    }

    final void release() {
        // onClean runs first, while the module still has its web view and host; both are null
        // after release.
        onClean();
        mWebView = null;
        mEngine = null;
    }
}
