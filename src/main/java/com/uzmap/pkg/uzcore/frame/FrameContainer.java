/*
 * A window view that builds one WebFrame filling it and acts as that frame's host. Page events go
 * to the frame's own listener, logs and module calls also reach a debug ball when one is set, and
 * extra views are stacked above or below the frame. Back, menu and volume keys are mapped to event
 * types; when the frame intercepts such a key, it is consumed and sent to the page on release.
 * handleAction and openUrl load urls into the frame, and onChildActive and onChildInactive show
 * and hide the window.
 */
package com.uzmap.pkg.uzcore.frame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import com.uzmap.pkg.util.HeaderMap;
import com.uzmap.pkg.util.LogUtil;
import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.uzmodule.ModuleInfo;
import com.uzmap.pkg.uzcore.uzmodule.context.ActionContext;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;
import com.uzmap.pkg.uzcore.widget.FloatBall;
import com.uzmap.pkg.web.WebFrame;

/**
 * A window: it creates its page frame with the frame's modules and is its parent. The frame's
 * events reach the frame's FrameListener; the back, menu and volume keys reach the page's
 * listeners 9 to 12 when the page listens for them.
 */
public class FrameContainer extends FrameLayout implements FrameHost {

    private final WidgetConfig config;
    private final String windowName;
    /**
     * No opening module info: passing null gives an empty JSON object.
     */
    private final ModuleInfo moduleInfo = new ModuleInfo(null);
    private final WebFrame frame;
    private FloatBall debugBall;

    public FrameContainer(Activity activity, WidgetConfig config, String windowName) {
        super(activity);
        this.config = config;
        this.windowName = windowName;
        // A generated id keeps this window's id from clashing with resource ids; getHostId returns
        // it.
        setId(View.generateViewId());
        frame = new WebFrame(0, activity, this);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Called after config is assigned, so getWidgetConfig already returns it while the modules
        // are created.
        frame.initModules();
    }

    public WebFrame getFrame() {
        return frame;
    }

    /** With the debug ball set, logs and module calls also reach the development tool. */
    public void setDebugBall(FloatBall ball) {
        debugBall = ball;
    }

    /** Opens url in the frame (headers may be null). */
    public void openUrl(String url, HeaderMap headers) {
        frame.openUrl(url, headers);
    }

    /** Opens the action's "url" now when load is set, else keeps it as the frame's pending url. */
    public void handleAction(ActionContext action, boolean load) {
        String url = action.optString("url");
        // A missing or empty url changes nothing, including any pending url.
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (load) {
            frame.openUrl(url, null);
        } else {
            frame.setPendingUrl(url);
        }
    }

    public void onChildActive() {
        setVisibility(VISIBLE);
        // Moves this window to the end of its parent's children, so it draws above its sibling
        // windows.
        bringToFront();
    }

    public void onChildInactive() {
        // Unlike GONE, INVISIBLE keeps the window's layout size.
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int type = keyEventType(event.getKeyCode());
        // Both the down and the up event are consumed, so the activity never sees an intercepted
        // key, but the page event fires only once, on release; e.g. back gives type 9 on
        // ACTION_UP. If the frame is destroyed or the page does not intercept the key, the key
        // passes on.
        if (type > 0 && !frame.isDestroyed() && frame.interceptKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                frame.dispatchEvent(type, null, "");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static int keyEventType(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return 9;
            case KeyEvent.KEYCODE_MENU:
                return 10;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return 11;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return 12;
            default:
                // 0 marks a key the page can't listen for, so dispatchKeyEvent passes it on.
                return 0;
        }
    }

    @Override
    public WidgetConfig getWidgetConfig() {
        return config;
    }

    @Override
    public void onFrameEvent(String url, int type, int code, String name, String data) {
        // The listener is fetched per event, so a listener set on the frame later still gets
        // events; with none set, the event is dropped.
        FrameListener listener = frame.getFrameListener();
        if (listener != null) {
            listener.onFrameEvent(url, type, code, name, data);
        }
    }

    /** Adds a view over the frame when frontal, else under it. */
    @Override
    public void addFrameView(View v, ViewGroup.LayoutParams params, String eventName, boolean noStretch, boolean frontal) {
        // Index -1 appends the view as the top child; index 0 puts it first, below the frame.
        addView(v, frontal ? -1 : 0, params);
    }

    @Override
    public void removeFrameView(View v) {
        removeView(v);
    }

    /** The window keeps no listener of its own: the frame keeps them all. */
    @Override
    public boolean interceptEventListener(EventContext listener) {
        return false;
    }

    @Override
    public boolean interceptRemoveListener(int type) {
        return false;
    }

    @Override
    public void onPageStarted(WebViewContract frame, String url, Bitmap favicon, boolean clearHistory) {
        frame.setCurrentUrl(url);
    }

    @Override
    public void onPageFinished(WebViewContract frame, String url, boolean network) {
        LogUtil.log(windowName + " finished " + url);
    }

    @Override
    public void onProgressChanged(WebViewContract frame, int percent) {
    }

    @Override
    public void onReceivedError(WebViewContract frame, String url) {
        LogUtil.log(windowName + " failed " + url);
    }

    @Override
    public int getHostMode() {
        return 0;
    }

    @Override
    public int getHostId() {
        // The generated view id from the constructor.
        return getId();
    }

    @Override
    public String getWindowName() {
        return windowName;
    }

    @Override
    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    /** The widget blocks no api. */
    @Override
    public boolean isApiBlocked(String url, String object, String method) {
        return false;
    }

    @Override
    public void dispatchConsoleMessage(int level, String message, ConsoleMessage cm) {
        Log.println(level, LogUtil.TAG, message);
        // Without a ball set, messages go only to the system log.
        if (debugBall != null) {
            debugBall.sendLog(level, windowName, message);
        }
    }

    @Override
    public void printLog(String msg) {
        LogUtil.log(msg);
        if (debugBall != null) {
            // Plain log lines go to the ball at INFO level.
            debugBall.sendLog(Log.INFO, windowName, msg);
        }
    }

    @Override
    public void onModuleCall(String module, String method, String args) {
        if (debugBall != null) {
            debugBall.sendCommand(module, method, args);
        }
    }
}
