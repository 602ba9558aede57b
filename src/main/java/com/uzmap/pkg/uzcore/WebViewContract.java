/*
 * Declares what the runtime's frames offer, so code can use a frame without knowing its class:
 * loading and navigation, running scripts, events, modules, added views, scrolling and lifecycle.
 * AppStateManager finds frames by testing views in an activity's tree against this interface, so
 * only implementations that are also Views are reached that way. WebViewProvider wraps one frame
 * for outside callers.
 */
package com.uzmap.pkg.uzcore;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.external.ExternalHandler;
import com.uzmap.pkg.uzcore.frame.FrameHost;
import com.uzmap.pkg.uzcore.frame.FrameListener;
import com.uzmap.pkg.uzcore.uzmodule.ModuleInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.context.ActionContext;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;
import com.uzmap.pkg.util.HeaderMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * A page frame as modules and windows see it: loading, events, modules and its host.
 */
public interface WebViewContract {

    void initModules();

    View getView();

    ExternalHandler getExternalHandler();

    void setExternalHandler(ExternalHandler h);

    WidgetConfig getWidgetConfig();

    Object callModule(String uid, String function, UZModuleContext context);

    String resolveModule(String uid);

    void removeFrameView(View v);

    void addFrameView(View v, ViewGroup.LayoutParams params, String eventName, boolean noStretch, boolean frontal);

    void setFrameListener(FrameListener l);

    FrameListener getFrameListener();

    void addEventListener(EventContext listener);

    /**
     * Listeners are added as EventContext objects but removed by action number alone.
     */
    void removeEventListener(int action);

    /**
     * AppStateManager sends 21, 22 and 28 through this with null data and an empty jsonText, and
     * ignores the boolean result.
     */
    boolean dispatchEvent(int action, JSONObject data, String jsonText);

    void handleAction(ActionContext session, boolean load);

    /**
     * Takes only JsInterface objects, such as WebModule subclasses, and adds each under the given
     * JavaScript name.
     */
    void addJavascriptInterface(JsInterface object, String name);

    void setModuleInfo(ModuleInfo moduleInfo);

    ModuleInfo getModuleInfo();

    ModuleInfo getHostModuleInfo();

    FrameHost getHost();

    void setCurrentUrl(String url);

    String getCurrentUrl();

    void setPendingUrl(String url);

    String getPendingUrl();

    void onPageStarted(String pageUrl, Bitmap favicon, boolean clearHistory);

    void onPageFinished(String url, boolean network);

    void onProgressChanged(int percent);

    void onReceivedError(String url);

    /**
     * openUrl takes the runtime's HeaderMap, while loadUrl takes a plain header Map.
     */
    void openUrl(String pageUrl, HeaderMap headers);

    void loadHtml(String baseUrl, String data);

    void loadUrl(String url, Map<String, String> headers);

    void loadData(String data, String mimeType, String encoding);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    /**
     * The script's result comes back as a string through the ScriptCallback, a ValueCallback of
     * String; execScript takes no callback and gives no result.
     */
    void evaluateJavascript(String script, ScriptCallback callback);

    void execScript(String script);

    void setActive(boolean active);

    boolean frameScrollBy(int dx, int dy);

    boolean frameScrollTo(int x, int y);

    boolean schedule(Runnable r, long delayMillis);

    void addInterceptor(View interceptor, boolean forward);

    void refresh(boolean needReload);

    boolean interceptKey(int keyCode);

    void notifyMessage(String message);

    void setBounceEnabled(boolean yes);

    boolean isBounceEnabled();

    boolean canGoBack();

    boolean canGoBackOrForward(int steps);

    boolean canGoForward();

    void goBack();

    void goBackOrForward(int steps);

    void goForward();

    void clearCache(boolean includeDiskFiles);

    void clearHistory();

    void setScale(int scale);

    boolean isDestroyed();

    boolean applyZoom(boolean yes);

    boolean applyCompat(boolean yes);

    /**
     * The returned provider is what outside callers hold, and it only wraps this frame and hands
     * it back.
     */
    WebViewProvider getProvider();

    void destroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    int getEdge(int orientation);

    void preloadUrl(String url);

    int getContentHeight();

    Bitmap getFavicon();

    int getProgress();

    String getTitle();

    String getUrl();

    int getHostMode();

    int getHostId();

    int getWidthDip();

    int getHeightDip();

    boolean isSpecialType();

    boolean isFrameType();

    boolean isPopupType();

    boolean isNormalType();

    boolean pageDown(boolean bottom);

    boolean pageUp(boolean top);

    void pauseTimers();

    void resumeTimers();

    void reload();

    void stopLoading();

    String getWindowName();

    void activateParent();

    void deactivateParent();

    void onScrollTick();

    boolean isLoadFinished();
}
