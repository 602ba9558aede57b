/*
 * Wraps an Android WebView in a FrameLayout and acts as the page's side of the frame contract. It
 * loads URLs and HTML, reports page start, progress, finish and errors to its FrameHost, and
 * delivers native events to script listeners. Pages register one EventContext per event number.
 * addEventListener turns each registration into a bit in mFlags or a network, system or app-state
 * subscription, and removeEventListener undoes it. Touch, key and overscroll handlers read those
 * bits to decide whether to dispatch. initModules must run before pages load, and after destroy
 * most methods answer null, false or empty.
 */
package com.uzmap.pkg.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.uzmap.pkg.lib.monitor.SystemEventMonitor;
import com.uzmap.pkg.util.HeaderMap;
import com.uzmap.pkg.util.MainThreadUtil;
import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzapp.ConnectivityMonitor;
import com.uzmap.pkg.uzcore.AppStateManager;
import com.uzmap.pkg.uzcore.GestureTracker;
import com.uzmap.pkg.uzcore.JsInterface;
import com.uzmap.pkg.uzcore.ScriptCallback;
import com.uzmap.pkg.uzcore.ScreenInfo;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.external.ExternalHandler;
import com.uzmap.pkg.uzcore.external.SystemInfo;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.frame.FrameHost;
import com.uzmap.pkg.uzcore.frame.FrameListener;
import com.uzmap.pkg.uzcore.uzmodule.ModuleInfo;
import com.uzmap.pkg.uzcore.uzmodule.ModuleManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.context.ActionContext;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;
import com.uzmap.pkg.webview.ClientCertTask;
import com.uzmap.pkg.webview.DownloadDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Frame中的webview实现
 */
public class WebFrame extends FrameLayout implements WebViewContract {

    private WebViewProvider provider;
    /**
     * mType selects the frame kind checked by the is...Type methods: 0 normal, 1 frame, 3 popup.
     * mFlags is a bit set kept by addFlag/clearFlag: 1 tap, 2 scroll-bottom, 4/8/16/32 swipes, 64
     * bounce, 128/256/512/1024 back, menu, volume up and volume down keys, and 2048 key code 1000.
     */
    private int mType, mFlags;
    private FrameHost host;
    /**
     * Keyed by event number, so registering the same number again replaces the earlier context.
     */
    private HashMap<Integer, EventContext> mEventListeners;
    private ModuleManager mModuleManager;
    private Activity activity;
    private SystemEventMonitor.Listener mScreenOffListener;
    /**
     * Time of the last onScrollTick call, starting at construction. onScrollTick uses it to space
     * out scroll-bottom events.
     */
    private long mEventTime = SystemClock.uptimeMillis();

    /**
     * Density is read once when the class loads and is shared by all frames. mSlide is 1.5 dp
     * truncated to pixels; for example, density 3 gives 4 px.
     */
    private static float scale = ScreenInfo.getInstance().density;
    private static int mSlide = (int) (scale * 1.5F);
    /**
     * Scroll-bottom margin in pixels, converted from the listener's threshold in dp by
     * setScrollThreshold.
     */
    private int bottom;
    private int mLastScrollY;
    private boolean mReachedBottom;
    private FrameListener frameListener;
    private boolean loadFinished;
    /**
     * Set when events 7 or 26 are dispatched with no listener. A later registration for 7 then
     * gets an immediate dispatch.
     */
    private boolean mMissedEvent7;
    private boolean mMissedEvent26;
    protected String url;
    private String pendingUrl;
    private ModuleInfo mModuleInfo;
    private GestureTracker mGestureTracker;
    private boolean mDestroyed = false;

    private ConnectivityMonitor.Listener mNetworkListener;
    private ExternalHandler externalHandler;
    private final WebView webView;
    private JsBridge bridge;
    /**
     * The charset suffix is added only on SDK 21 and above.
     */
    public static final String HTML_MIME_TYPE = SystemInfo.sdkVersion >= 21 ? "text/html; charset=UTF-8": "text/html";

    public WebFrame(int type, Context context, FrameHost parent) {
        super(context);
        host = parent;
        mType = type;
        // The context must be an Activity or this cast throws. The activity is used for the
        // monitors, the key chooser and the download dialog.
        activity = (Activity) context;
        mEventListeners = new HashMap<Integer, EventContext>(10);
        webView = createWebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }



    private boolean hasSwipeFlags() {
        // 0x3C is 4|8|16|32, the four swipe bits set by events 15 to 18.
        return (mFlags & 0x3C) != 0;
    }

    private boolean hasTapFlag() {
        return (mFlags & 1) != 0;
    }

    private boolean hasNoGestureFlags() {
        return !hasTapFlag() && !hasSwipeFlags();
    }

    /**
     * The tracker is created on the first tap or swipe registration and then kept. Its callbacks
     * still check the bits, so clearing a flag silences it without removing the tracker.
     */
    private void ensureGestureTracker() {
        if (mGestureTracker == null) {
            int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            mGestureTracker = new GestureTracker(touchSlop, scale) {
                @Override
                public void onTap() {
                    if (WebFrame.this.hasTapFlag()) {
                        WebFrame.this.dispatchEvent(13, null, null);
                    }
                }

                @Override
                public void onSwipe(int event) {
                    if (WebFrame.this.hasSwipeFlags()) {
                        WebFrame.this.dispatchEvent(event, null, null);
                    }
                }
            };
        }
    }

    private boolean hasScrollBottomFlag() {
        return (mFlags & 2) != 0;
    }

    private void registerSystemListener() {
        if (mScreenOffListener == null) {
            // Every system event from the monitor is delivered to script as event 20. A second
            // registration while the listener exists does nothing.
            mScreenOffListener = new SystemEventMonitor.Listener() {
                @Override
                public void onEvent() {
                    WebFrame.this.dispatchEvent(20, null, null);
                }
            };
            SystemEventMonitor.get(activity).addListener(mScreenOffListener);
        }
    }

    private void unregisterSystemListener() {
        if (mScreenOffListener != null) {
            SystemEventMonitor.get(activity).removeListener(mScreenOffListener);
            mScreenOffListener = null;
        }
    }

    private void registerNetworkListener() {
        if (mNetworkListener == null) {
            // Connectivity changes become event 5 when the network is unavailable and event 4 when
            // it is available, each carrying the monitor's data object.
            mNetworkListener = new ConnectivityMonitor.Listener() {
                @Override
                public void onChanged(boolean available, JSONObject data) {
                    if (!available) {
                        dispatchEvent(5, data, "");
                    } else {
                        dispatchEvent(4, data, "");
                    }
                }
            };
        }

        ConnectivityMonitor.get(activity).addListener(mNetworkListener);
    }

    private void unregisterNetworkListener() {
        if (mNetworkListener != null) {
            ConnectivityMonitor.get(activity).removeListener(mNetworkListener);
            mNetworkListener = null;
        }
    }

    /**
     * Setting a bit also ensures the tracker exists, because dispatchTouchEvent only feeds touches
     * to a non-null tracker.
     */
    private void setGestureFlag(boolean state, int mask) {
        if (state) {
            addFlag(mask);
            ensureGestureTracker();
        } else {
            clearFlag(mask);
        }
    }

    private void setFlag(boolean enable, int mask) {
        if (enable) {
            addFlag(mask);
        } else {
            clearFlag(mask);
        }
    }

    /**
     * when is in seconds and becomes milliseconds; for example, 30 gives 30000. Enabling with 0 or
     * less is ignored, while disabling always passes through with 0.
     */
    private void setTimeout(boolean enable, int when) {
        if (enable && when <= 0) {
            return;
        }

        AppStateManager.of(activity).setTimeout(enable, when * 1000);
    }

    private void setLoadFinished(boolean state) {
        loadFinished = state;
    }

    /**
     * Converts dp to px and turns on bit 2; for example, a threshold of 50 at density 2 gives
     * bottom 100.
     */
    private void setScrollThreshold(int padding) {
        bottom = (int) (padding * scale);
        setFlag(true, 2);
    }

    @Override
    public void initModules() {
        WidgetConfig config = getWidgetConfig();
        boolean loaded = config.loaded;
        String appRootPath = config.getRootPath();
        mModuleManager = new ModuleManager(this);
        mModuleManager.init(loaded, appRootPath);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ExternalHandler getExternalHandler() {
        return externalHandler;
    }

    @Override
    public WidgetConfig getWidgetConfig() {
        return isDestroyed() ? null : host.getWidgetConfig();
    }

    /**
     * 标记视图已销毁
     */
    public final void markDestroyed() {
        mDestroyed = true;
    }

    @Override
    public Object callModule(String uid, String function, UZModuleContext context) {
        return mModuleManager.invoke(uid, function, context);
    }

    public void addFlag(int mask) {
        // Same result as mFlags | mask. For example, 0b0010 with mask 0b0001 gives 0b0011, and
        // re-adding an existing bit changes nothing.
        mFlags = mFlags & ~mask | mask;
    }

    /**
     * Dropped after destroy. The type values this class sends are 0 page start, 1 progress, 2
     * finish, 3 error and 4 message.
     */
    public void notifyHost(int type, int code, String name, String data) {
        if (!isDestroyed()) {
            host.onFrameEvent(getCurrentUrl(), type, code, name, data);
        }
    }

    @Override
    public void removeFrameView(View v) {
        if (!isDestroyed()) {
            host.removeFrameView(v);
        }
    }

    @Override
    public void addFrameView(View v, final ViewGroup.LayoutParams params, final String eventName, final boolean noStretch, final boolean frontal) {
        if (!isDestroyed()) {
            host.addFrameView(v, params, eventName, noStretch, frontal);
        }
    }

    @Override
    public void setFrameListener(FrameListener l) {
        frameListener = l;
    }
    
    @Override
    public void setExternalHandler(ExternalHandler h) {
        externalHandler = h;
    }

    @Override
    public void addEventListener(EventContext listener) {
        // Invalid contexts and contexts the host claims are neither stored nor acted on here.
        if (listener.isInvalid() || host.interceptEventListener(listener)) {
            return;
        }

        mEventListeners.put(listener.eventType, listener);

        // Each event number maps to its side effect. Numbers without a case, such as 26, are only
        // stored.
        switch (listener.eventType) {
            case 4:
            case 5:
                registerNetworkListener();
                break;
            case 6:
                setScrollThreshold(listener.optInt("threshold"));
                break;
            case 7:
                // Replays event 7 if it fired before anyone was listening.
                if (mMissedEvent7) {
                    dispatchEvent(7, null, null);
                }
                break;
            case 9:
                addFlag(128);
                break;
            case 10:
                addFlag(256);
                break;
            case 11:
                addFlag(512);
                break;
            case 12:
                addFlag(1024);
                break;
            case 13:
                setGestureFlag(true, 1);
                break;
            case 14:
                addFlag(2048);
                break;
            case 15:
                setGestureFlag(true, 4);
                break;
            case 16:
                setGestureFlag(true, 8);
                break;
            case 17:
                setGestureFlag(true, 16);
                break;
            case 18:
                setGestureFlag(true, 32);
                break;
            case 20:
                registerSystemListener();
                break;
            case 21:
                AppStateManager.of(activity).watchEvent(21);
                break;
            case 22:
                AppStateManager.of(activity).watchEvent(22);
                break;
            case 28:
                // A non-positive timeout leaves the app timeout unchanged, because setTimeout
                // ignores it when enabling.
                setTimeout(true, listener.optInt("timeout"));
                break;
        }
    }

    @Override
    public void handleAction(ActionContext session, boolean load) {
        // The parent, when present, must be a FrameContainer or the cast throws. With no parent
        // the action is dropped.
        ViewParent parent = getParent();
        FrameContainer host = parent == null ? null : (FrameContainer) parent;
        if (host != null) {
            host.handleAction(session, load);
        }
    }

    /** Hands an activity result to the frame's modules through its bridge. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void addJavascriptInterface(JsInterface object, String name) {
        // Only a JsBridge is kept, for activity results and console messages. Every object is
        // still exposed to the WebView under the given name.
        if (object instanceof JsBridge) {
            bridge = (JsBridge) object;
        }
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void setModuleInfo(ModuleInfo moduleInfo) {
        mModuleInfo = moduleInfo;
    }

    @Override
    public FrameHost getHost() {
        return host;
    }

    @Override
    public void setCurrentUrl(String url) {
        this.url = url;
    }

    /**
     * A new page drops every listener and resets modules, so pages must register their events
     * again. The flags in mFlags and the network and system listeners are not cleared here.
     */
    @Override
    public void onPageStarted(String pageUrl, Bitmap favicon, final boolean clearHistory) {
        setLoadFinished(false);
        mEventListeners.clear();
        mModuleManager.reset();
        host.onPageStarted(this, pageUrl, favicon, clearHistory);
        notifyHost(0, 0, null, pageUrl);
    }

    @Override
    public void openUrl(final String pageUrl, HeaderMap headers) {
        if (StringUtil.isEmpty(pageUrl)) {
            return;
        }

        // startsWith("http") covers http and https. Such loads turn file access off through
        // setHttpLoad, while any other URL, such as a file: path, turns it on.
        boolean hasProtocol = pageUrl.startsWith("http");
        if (hasProtocol) {
            setHttpLoad(true);
        } else {
            setHttpLoad(false);
        }

        if (headers == null) {
            loadWithoutHeaders(pageUrl);
        } else {
            // A user agent carried in the headers is written into the WebView settings before the
            // load, so later loads use it too.
            String agent = headers.getUserAgent();
            if (agent != null) {
                setUserAgent(agent);
            }
            loadUrl(pageUrl, headers);
        }
    }

    @Override
    public void evaluateJavascript(String script, ScriptCallback callback) {
        webView.evaluateJavascript(script, callback);
    }

    @Override
    public void loadHtml(String baseUrl, String data) {
        // Empty data is ignored. With a base URL, relative references resolve against it;
        // otherwise plain loadData is used with the same MIME type and encoding.
        if (StringUtil.isEmpty(data)) {
            return;
        }

        if (!StringUtil.isEmpty(baseUrl)) {
            loadDataWithBase(baseUrl, data, null);
        } else {
            loadData(data, HTML_MIME_TYPE, "UTF-8");
        }
    }

    public final void loadDataWithBase(String baseUrl, String data, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, HTML_MIME_TYPE, "UTF-8", historyUrl);
    }

    @Override
    public void onPageFinished(String url, boolean network) {
        // Marking the load finished first lets the WebViewClient's own onPageFinished skip a
        // second report after onProgressChanged already reached 100.
        setLoadFinished(true);
        host.onPageFinished(this, url, network);
        notifyHost(2, 100, null, url);
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            webView.requestFocus();
        } else {
            webView.clearFocus();
        }
    }

    @Override
    public boolean frameScrollBy(int dx, int dy) {
        if (isDestroyed()) {
            return false;
        }

        super.scrollBy(dx, dy);
        invalidate();
        return true;
    }

    @Override
    public boolean dispatchEvent(int action, JSONObject data, String jsonText) {
        EventContext listener = null;
        if (!mEventListeners.isEmpty()) {
            listener = mEventListeners.get(action);
        }

        if (listener != null) {
            if (data != null) {
                listener.success(data, false);
            } else {
                listener.success(jsonText, false, false);
            }
            return true;
        }

        // 事件在注册监听前到达时先记下
        if (action == 7) {
            mMissedEvent7 = true;
        }

        if (action == 26) {
            mMissedEvent26 = true;
        }
        return false;
    }

    @Override
    public boolean schedule(final Runnable r, final long delayMillis) {
        if (isShown()) {
            postDelayed(r, delayMillis);
        } else if (delayMillis > 0) {
            MainThreadUtil.postDelayed(r, delayMillis);
        } else {
            MainThreadUtil.runOnMainThread(r);
        }
        return true;
    }

    @Override
    public String getCurrentUrl() {
        return url;
    }

    @Override
    public void addInterceptor(View interceptor, boolean forward) {
        addView(interceptor);
        if (forward) {
            this.forward = forward;
        }
    }

    @Override
    public void execScript(final String script) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    public void refresh(boolean needReload) {
        if (needReload) {
            webView.reload();
        } else {
            webView.invalidate();
        }
    }

    @Override
    public boolean interceptKey(int keyCode) {
        int flag = 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                flag = 512;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                flag = 1024;
                break;
            case KeyEvent.KEYCODE_BACK:
                flag = 128;
                break;
            case KeyEvent.KEYCODE_MENU:
                flag = 256;
                break;
            case 1000:
                if ((0x800 & mFlags) != 0) {
                    dispatchEvent(14, null, null);
                    return true;
                }
                return false;
            default:
                return false;
        }

        return (flag & mFlags) != 0;
    }

    @Override
    public boolean frameScrollTo(int x, int y) {
        if (isDestroyed()) {
            return false;
        }

        super.scrollTo(x, y);
        invalidate();
        return true;
    }

    @Override
    public void onProgressChanged(int percent) {
        host.onProgressChanged(this, percent);
        notifyHost(1, percent, null, null);
        // Progress 100 also counts as a finish, reported with the URL saved at page start. An
        // empty pending URL is reported as not a network load.
        if (100 == percent) {
            String pendingUrl = getPendingUrl();
            onPageFinished(pendingUrl, URLUtil.isNetworkUrl(pendingUrl));
        }
    }

    @Override
    public void notifyMessage(String message) {
        notifyHost(4, 0, null, message);
    }

    @Override
    public void setBounceEnabled(boolean yes) {
        if (yes) {
            addFlag(64);
        } else {
            clearFlag(64);
        }
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        return webView.canGoBackOrForward(steps);
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public void setScale(int scale) {
        webView.setInitialScale(scale);
    }

    @Override
    public void onReceivedError(String url) {
        // Skipped once host is null, as after destroy.
        if (host != null) {
            host.onReceivedError(this, url);
            notifyHost(3, -1, url, null);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public boolean applyZoom(boolean yes) {
        if (!isDestroyed()) {
            webView.getSettings().setBuiltInZoomControls(yes);
            return true;
        }
        return false;
    }

    @Override
    public WebViewProvider getProvider() {
        if (provider == null) {
            provider = new WebViewProvider(this);
        }
        return provider;
    }

    @Override
    public void destroy() {
        // A second call returns at once. Both listeners are removed while activity is still set,
        // because the monitors are looked up through it. The module manager is released before it
        // is dropped, and the destroyed mark is set last.
        if (isDestroyed()) {
            return;
        }

        unregisterSystemListener();
        unregisterNetworkListener();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }

        mModuleManager.release();

        mEventListeners.clear();
        mModuleManager = null;

        host = null;
        activity = null;
        clearCache(false);

        markDestroyed();
    }

    private boolean forward;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches always reach the children. The tracker only watches them while a tap or swipe
        // bit is set.
        if (hasNoGestureFlags()) {
            return super.dispatchTouchEvent(event);
        } else {
            if (mGestureTracker != null) {
                mGestureTracker.track(event);
            }
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public String resolveModule(String uid) {
        return mModuleManager.resolve(uid);
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void removeEventListener(int action) {
        // The host may claim the removal first. Nothing happens when no listener was stored for
        // the action.
        if (host.interceptRemoveListener(action)) {
            return;
        }
        EventContext listener = mEventListeners.remove(action);
        if (listener == null) {
            return;
        }

        switch (action) {
            case 4:
            case 5:
                // The network monitor stays while either 4 or 5 remains; for example, removing 4
                // while 5 is registered keeps it.
                if (!mEventListeners.containsKey(4) && !mEventListeners.containsKey(5)) {
                    unregisterNetworkListener();
                }
                break;
            case 6:
                setFlag(false, 2);
                break;
            case 9:
                clearFlag(128);
                break;
            case 10:
                clearFlag(256);
                break;
            case 11:
                clearFlag(512);
                break;
            case 12:
                clearFlag(1024);
                break;
            case 13:
                setGestureFlag(false, 1);
                break;
            case 14:
                clearFlag(2048);
                break;
            case 15:
                setGestureFlag(false, 0x4);
                break;
            case 16:
                setGestureFlag(false, 0x8);
                break;
            case 17:
                setGestureFlag(false, 0x10);
                break;
            case 18:
                setGestureFlag(false, 0x20);
                break;
            case 20:
                unregisterSystemListener();
                break;
            case 28:
                setTimeout(false, 0);
                break;
        }
    }

    @Override
    public boolean applyCompat(boolean yes) {
        if (!isDestroyed()) {
            webView.getSettings().setUseWideViewPort(yes);
            webView.getSettings().setLoadWithOverviewMode(yes);
            return true;
        }
        return false;
    }

    @Override
    public int getEdge(int orientation) {
        // When a parent exists its edge is used, so the value is in the grandparent's coordinates.
        // Any other orientation gives 0.
        View view = this;
        View wrapper = (View) getParent();
        if (wrapper != null) {
            view = wrapper;
        }

        switch (orientation) {
            case Gravity.LEFT:
                return view.getLeft();
            case Gravity.RIGHT:
                return view.getRight();
            case Gravity.TOP:
                return view.getTop();
            case Gravity.BOTTOM:
                return view.getBottom();
        }
        return 0;
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    public void setHttpLoad(boolean yes) {
        // File access is allowed only for loads that do not start with http.
        webView.getSettings().setAllowFileAccess(!yes);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    public void clearFlag(int flags) {
        // For example, 0b0111 cleared with 0b0010 leaves 0b0101.
        mFlags = mFlags & ~flags;
    }

    @Override
    public void preloadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public int getContentHeight() {
        return webView.getContentHeight();
    }

    @Override
    public Bitmap getFavicon() {
        return webView.getFavicon();
    }

    @Override
    public int getProgress() {
        return webView.getProgress();
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    public UZWidgetInfo getWidgetInfo() {
        // Null after destroy.
        return isDestroyed() ? null : host.getWidgetConfig().getWidgetInfo();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void goBackOrForward(int steps) {
        webView.goBackOrForward(steps);
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    @Override
    public int getHostMode() {
        return host.getHostMode();
    }

    @Override
    public int getHostId() {
        return host.getHostId();
    }

    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    public void loadWithoutHeaders(String url) {
        // Ignored after destroy.
        if (!isDestroyed()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean isBounceEnabled() {
        return ((0x40) & mFlags) != 0;
    }

    @Override
    public int getWidthDip() {
        return ScreenInfo.getInstance().pxToDp(getWidth());
    }

    @Override
    public int getHeightDip() {
        return ScreenInfo.getInstance().pxToDp(getHeight());
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        webView.loadUrl(url, headers);
    }

    @Override
    public boolean isSpecialType() {
        return mType != 0;
    }

    @Override
    public boolean isFrameType() {
        return mType == 1;
    }

    @Override
    public boolean isPopupType() {
        return mType == 3;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!forward) {
            return super.onInterceptTouchEvent(ev);
        } else {
            final boolean intercept = super.onInterceptTouchEvent(ev);
            if (!intercept) {
                onTouchEvent(ev);
            }
            return intercept;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
                                  boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Called from the WebView's own onOverScrolled, and only acts while bit 2 is set. A
        // vertical clamp with positive scrollY means the bottom edge was hit. Otherwise the
        // visible bottom is compared with the content height minus the threshold, and a tick fires
        // only when scrolling down by more than mSlide or sitting exactly at the end.
        if (hasScrollBottomFlag()) {
            mReachedBottom = clampedY && scrollY > 0;
            if (clampedY && scrollY > 0) {
                onScrollTick();
            } else {
                // For example, a content height of 1000 at density 2 is 2000 px, and with bottom
                // 100 the line is 1900. An 800 px frame at scrollY 1150 gives viewY 1950. Coming
                // from 1140, the step of 10 exceeds an mSlide of 3, so a tick fires.
                int contentHeight = (int) (getContentHeight() * scale);
                int judgement = contentHeight - bottom;
                int viewY = getHeight() + scrollY;
                boolean inc = scrollY - mLastScrollY > mSlide || viewY == contentHeight;
                mLastScrollY = scrollY;
                if (viewY >= judgement && inc) {
                    onScrollTick();
                }
            }
        }
    }

    @Override
    public boolean isNormalType() {
        return mType == 0;
    }

    @Override
    public boolean pageDown(boolean bottom) {
        return webView.pageDown(bottom);
    }

    @Override
    public boolean pageUp(boolean top) {
        return webView.pageUp(top);
    }

    @Override
    public void pauseTimers() {
        webView.pauseTimers();
    }

    @Override
    public String getWindowName() {
        return isDestroyed() ? null : host.getWindowName();
    }

    @Override
    public String getPendingUrl() {
        // Never null: empty after destroy or before any page has started.
        return isDestroyed() ? "" : pendingUrl != null ? pendingUrl : "";
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void resumeTimers() {
        webView.resumeTimers();
    }

    @Override
    public ModuleInfo getHostModuleInfo() {
        return isDestroyed() ? null : host.getModuleInfo();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public ModuleInfo getModuleInfo() {
        // Falls back to a fresh ModuleInfo(null) when none was set, and is null after destroy.
        return isDestroyed() ? null : mModuleInfo != null ? mModuleInfo : new ModuleInfo(null);
    }

    @Override
    public String toString() {
        return "frame[" + getCurrentUrl() + "]" + "@" +
                Integer.toHexString(hashCode());
    }

    @Override
    public void activateParent() {
        // The parent must be a FrameContainer, as in handleAction.
        ViewParent parent = getParent();
        FrameContainer host = parent == null ? null : (FrameContainer) parent;
        if (host != null) {
            host.onChildActive();
        }
    }

    @Override
    public void deactivateParent() {
        ViewParent parent = getParent();
        FrameContainer host = parent == null ? null : (FrameContainer) parent;
        if (host == null) {
            return;
        }
        host.onChildInactive();
    }

    @Override
    public void onScrollTick() {
        // Throttles scroll-bottom events: event 6 is dispatched only when more than 260 ms have
        // passed since the previous tick. The time is updated on every call. For example, a tick
        // 200 ms after the last one is dropped, and one 300 ms after that fires.
        if (!hasScrollBottomFlag()) {
            return;
        }
        long current = SystemClock.uptimeMillis();
        long interval = current - mEventTime;
        mEventTime = current;
        if (interval > 260) {
            dispatchEvent(6, null, "");
        }
    }

    @Override
    public FrameListener getFrameListener() {
        return frameListener;
    }

    @Override
    public boolean isLoadFinished() {
        return loadFinished;
    }

    /**
     * The page's WebView; its clients report the page's start, progress, finish, error and console
     * messages to this frame and its bridge, and its scrolling reaches the bottom detection.
     */
    private WebView createWebView(Context context) {
        WebView view = new WebView(context) {
            @Override
            protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
                WebFrame.this.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
        };
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String pageUrl, Bitmap favicon) {
                if (!isDestroyed()) {
                    // The URL is saved before onPageStarted so the progress-100 finish can report
                    // it.
                    setPendingUrl(pageUrl);
                    WebFrame.this.onPageStarted(pageUrl, favicon, false);
                }
            }

            @Override
            public void onPageFinished(WebView v, String pageUrl) {
                // Skipped when onProgressChanged already reported the finish for this load.
                if (!isDestroyed() && !isLoadFinished()) {
                    WebFrame.this.onPageFinished(pageUrl, URLUtil.isNetworkUrl(pageUrl));
                }
            }

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                WebFrame.this.onReceivedError(failingUrl);
            }

            @Override
            public void onReceivedClientCertRequest(WebView v, final ClientCertRequest request) {
                // A stored certificate answers the request directly. Otherwise the system key
                // chooser is shown, and when no alias is chosen the request is cancelled.
                if (ClientCertTask.proceedWithStoredCert(request)) {
                    return;
                }
                KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        if (alias == null) {
                            request.cancel();
                        } else {
                            new ClientCertTask(getContext(), request, alias).execute();
                        }
                    }
                }, request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
            }
        });
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Each download the WebView offers opens a dialog with the URL and MIME type.
                DownloadDialog dialog = new DownloadDialog(activity, null);
                dialog.setUrl(downloadUrl);
                dialog.setMimeType(mimeType);
                dialog.show();
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                if (!isDestroyed()) {
                    WebFrame.this.onProgressChanged(newProgress);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (bridge != null && !isDestroyed()) {
                    bridge.onConsoleMessage(cm);
                }
                // Returning true marks every console message handled, whether or not a bridge
                // exists.
                return true;
            }
        });
        return view;
    }
}
