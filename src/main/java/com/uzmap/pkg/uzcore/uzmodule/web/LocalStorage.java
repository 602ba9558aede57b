/*
 * A single process-wide instance is exposed to page script as a localStorage-style object.
 * getItem, setItem, removeItem and clear forward to the shared io-layer store, and clickEffect
 * plays a device click effect. The Context passed on the first getInstance call fixes the feedback
 * object for all later callers.
 */
package com.uzmap.pkg.uzcore.uzmodule.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.uzmap.pkg.device.ClickFeedback;
import com.uzmap.pkg.uzcore.WebModule;
import com.uzmap.pkg.util.StringUtil;

public class LocalStorage extends WebModule {
    private ClickFeedback feedback;
    private com.uzmap.pkg.uzcore.io.LocalStorage store;

    private static LocalStorage instance = null;

    private LocalStorage(Context ctx) {
        feedback = ClickFeedback.getInstance(ctx);
        store = com.uzmap.pkg.uzcore.io.LocalStorage.getInstance();
    }

    /**
     * Later calls ignore ctx and return the instance built on the first call.
     */
    public static LocalStorage getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocalStorage(ctx);
        }
        return instance;
    }

    @JavascriptInterface
    public Object localStorage() {
        // Returns this same object to script.
        return this;
    }

    @JavascriptInterface
    public void clear() {
        store.clear();
    }

    @JavascriptInterface
    public void clickEffect(String reserve) {
        // The reserve argument is ignored.
        feedback.playEffect();
    }

    @JavascriptInterface
    public String getItem(String key) {
        return store.get(key);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        store.remove(key);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        // Empty keys are dropped without notice; the value is passed to the store as given.
        if (!StringUtil.isEmpty(key)) {
            store.put(key, value);
        }
    }

    @Override
    public String toString() {
        // Fixed text returned in place of the default object description.
        return "undefine";
    }

}
