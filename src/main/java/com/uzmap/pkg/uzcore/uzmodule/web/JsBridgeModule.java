/*
 * Exposes the page-facing JavaScript bridge. A, E, ES, G and require can be called from page
 * script, and every one of them except require first passes checkAccess against the widget's
 * security policy and the engine's per-API block list before handing work to a ModuleDispatcher. E
 * and G return the dispatcher's result as a quoted string, while ES returns a plain toString. One
 * dispatcher, built in the constructor, is shared by every call and also receives activity
 * results, state changes and cleanup. Console messages and failed module lookups are written to
 * the engine's log.
 */
package com.uzmap.pkg.uzcore.uzmodule.web;

import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;

import com.uzmap.pkg.util.LogLevels;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.security.SecurityPolicy;
import com.uzmap.pkg.uzcore.engine.api.ModuleNames;
import com.uzmap.pkg.uzcore.external.ConsoleFormatter;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;
import com.uzmap.pkg.web.JsBridge;

public class JsBridgeModule extends UZModule implements JsBridge {

    /**
     * Created in the constructor and shared by every bridge call, activity result, state dispatch
     * and cleanup.
     */
    private ModuleDispatcher dispatcher;
    private SecurityPolicy policy;

    public JsBridgeModule(WebViewContract browser) {
        super(browser);
        setModuleName(ModuleNames.getApiName());
        dispatcher = new ModuleDispatcher(browser, this);
        policy = browser.getWidgetConfig().getSecurityPolicy();
    }

    private void logSecurityException(SecurityException e) {
        e.printStackTrace();
    }

    /**
     * A call is allowed only when the current page URL passes the policy and the engine does not
     * block this object/method pair for that URL. Under a local-only policy, any URL starting with
     * "http" (which includes "https") fails and all others pass; otherwise the policy's allow list
     * decides. isAllAllowed skips the URL test, but the block list still applies.
     */
    private boolean checkAccess(String jsobject, String jsmethod) {
        String uri = mWebView.getCurrentUrl();

        if (policy.isAllAllowed() || (policy.isLocalOnly() ? !uri.startsWith("http")
                : policy.isAllowed(uri))) {
            return !mEngine.isApiBlocked(uri, jsobject, jsmethod);
        }

        return false;
    }

    @Override
    @JavascriptInterface
    public String A(int attr) {
        // A refused call gets an empty string here, not null.
        return !checkAccess("api", "attribute") ? "" : dispatcher.getAttribute(attr);
    }

    @Override
    @JavascriptInterface
    public String E(final String jsobject, final String jsmethod,
                    final String jsArgs) {
        if (!checkAccess(jsobject, jsmethod)) {
            // A refused call returns null, unlike A, which returns an empty string.
            return null;
        }

        final UZModuleContext ctx = new UZModuleContext(jsArgs, mWebView);

        Object result = null;

        try {
            // A SecurityException is only logged, so result stays null and the call returns null.
            result = dispatcher.invoke(jsobject, jsmethod, ctx);
        } catch (SecurityException e) {
            logSecurityException(e);
        }

        String value = null;
        // Only a ModuleResult is quoted and returned; any other non-null return value becomes
        // null.
        if (result != null && (result instanceof ModuleResult)) {
            value = ((ModuleResult) result).quote();
        }
        return value;
    }

    @Override
    @JavascriptInterface
    public String ES(String jsobject, String jsmethod) {
        // Validity is tested before access, so an invalid module answers "" even where access
        // would also be refused.
        if (!valid()) {
            return "";
        }

        if (!checkAccess(jsobject, jsmethod)) {
            return null;
        }

        // No argument context is passed, and exceptions from this invoke are not caught here,
        // unlike in E and G.
        Object result = dispatcher.invoke(jsobject, jsmethod, null);

        return result != null ? result.toString() : "";
    }

    @Override
    @JavascriptInterface
    public String G(int mtag, String jsArgs) {

        // The tag is mapped to a method name so the block list is checked under the "api" object,
        // as in A.
        if (!checkAccess("api", ModuleTags.getMethodName(mtag))) {
            return null;
        }

        TaggedResult result = null;

        try {
            result = dispatcher.invokeTagged(mtag, jsArgs);
        } catch (SecurityException e) {
            logSecurityException(e);
        }

        return result != null ? result.quote() : null;
    }

    @Override
    public void onConsoleMessage(ConsoleMessage cm) {
        String msg = ConsoleFormatter.format(cm);
        // The log level comes from the console message level, and both the formatted text and the
        // original message are passed on.
        mEngine.dispatchConsoleMessage(LogLevels.fromConsoleLevel(cm.messageLevel()), msg, cm);
    }

    public void printMessage(final String name, final String msg) {

        // Logging is posted to the UI thread, and mEngine is checked only when the runnable
        // actually runs.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mEngine != null) {
                    // With a null msg the name is followed by CoreUtils' default message;
                    // otherwise name and msg are joined by a space.
                    mEngine.printLog(msg != null ? (name + " " + msg) : (name + CoreUtils.getDefaultMessage()));
                }
            }
        });
    }

    public void dispatchState(boolean state, String content) {
        dispatcher.dispatchState(state, content);
    }

    boolean isValid() {
        return valid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatcher.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onClean() {
        dispatcher.clean();
    }

    /** The page's listener for the event number "type" of the arguments. */
    public void addEventListener(UZModuleContext context) {
        mWebView.addEventListener(new EventContext(context.toString(), mWebView, context.optInt("type")));
    }

    public void removeEventListener(UZModuleContext context) {
        // Removal is keyed only by the type number.
        mWebView.removeEventListener(context.optInt("type"));
    }

    @Override
    @JavascriptInterface
    public String require(String module) {
        String result = dispatcher.require(module);
        // A null result or one starting with "error:" is logged through printMessage but still
        // returned to the page unchanged.
        if (result == null || result.startsWith("error:")) {
            printMessage(module, result);
        }

        return result;
    }
}
