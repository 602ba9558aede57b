package com.uzmap.pkg.uzcore.uzmodule.web;

import android.content.Intent;

import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import org.json.JSONObject;

/**
 * Routes the bridge's calls to the frame's modules and answers its attributes: 0 widget id,
 * 1 name, 2 version, 3 window name, 4 page url.
 */
public class ModuleDispatcher {

    /** The page function that dispatchState calls with (state, content). */
    public static final String STATE_CALLBACK = "_uzstate";

    private final WebViewContract mWebView;
    private final JsBridgeModule bridge;
    private String[] attributes;

    public ModuleDispatcher(WebViewContract webView, JsBridgeModule bridge) {
        mWebView = webView;
        this.bridge = bridge;
    }

    public Object invoke(String object, String method, UZModuleContext context) {
        // The host hears of every call first, with the arguments as text; without a host the call
        // still runs.
        if (mWebView.getHost() != null) {
            mWebView.getHost().onModuleCall(object, method, context == null ? null : context.toString());
        }
        return mWebView.callModule(object, method, context);
    }

    /** Null for an unknown tag or a call that gives no ModuleResult. */
    public TaggedResult invokeTagged(int tag, String jsArgs) {
        // Tags come from ModuleTags; any number outside its table is unknown.
        String module = ModuleTags.getModuleName(tag);
        if (module == null) {
            return null;
        }
        Object result = invoke(module, ModuleTags.getMethodName(tag), new UZModuleContext(jsArgs, mWebView));
        // Only a ModuleResult's value comes back; any other return gives null, as an unknown tag
        // does.
        return result instanceof ModuleResult ? new TaggedResult(((ModuleResult) result).value) : null;
    }

    /** The table is made on the first read after each clean (a new page); "" for an unknown one. */
    public String getAttribute(int attr) {
        if (attributes == null) {
            UZWidgetInfo info = mWebView.getWidgetConfig().getWidgetInfo();
            // The order must match the attribute numbers in the class comment. Window name and url
            // are read once, so they keep their first values until clean().
            attributes = new String[]{info.id, info.name, info.version, mWebView.getWindowName(), mWebView.getCurrentUrl()};
        }
        // An out-of-range number or a null field gives "", so the page never gets null. Example:
        // getAttribute(5) gives "".
        return attr >= 0 && attr < attributes.length && attributes[attr] != null ? attributes[attr] : "";
    }

    public void dispatchState(boolean state, String content) {
        // Example: dispatchState(true, "ok") runs window._uzstate && _uzstate(true,"ok");
        mWebView.execScript("window." + STATE_CALLBACK + " && " + STATE_CALLBACK + "(" + state + "," + JSONObject.quote(content) + ");");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager is null until one has created the bridge; until then the result goes
        // nowhere.
        if (bridge.getManager() != null) {
            bridge.getManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void clean() {
        attributes = null;
    }

    /**
     * What the frame resolves for the module, an "error:" text when it has none, null once the
     * bridge is invalid.
     */
    public String require(String module) {
        if (!bridge.isValid()) {
            return null;
        }
        String methods = mWebView.resolveModule(module);
        // Example: an unresolved "fs" gives "error: fs".
        return methods != null ? methods : "error: " + module;
    }
}
