package com.uzmap.pkg.uzcore.frame;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.uzmodule.ModuleInfo;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;

/**
 * The window that holds a frame: what the frame and its modules call on it.
 */
public interface FrameHost {

    WidgetConfig getWidgetConfig();

    void onFrameEvent(String url, int type, int code, String name, String data);

    /**
     * frontal puts the view over the frame, otherwise under it.
     */
    void addFrameView(View v, ViewGroup.LayoutParams params, String eventName, boolean noStretch, boolean frontal);

    void removeFrameView(View v);

    /** True when the host takes the listener itself; the frame then keeps nothing. */
    boolean interceptEventListener(EventContext listener);

    boolean interceptRemoveListener(int type);

    void onPageStarted(WebViewContract frame, String url, Bitmap favicon, boolean clearHistory);

    void onPageFinished(WebViewContract frame, String url, boolean network);

    void onProgressChanged(WebViewContract frame, int percent);

    void onReceivedError(WebViewContract frame, String url);

    int getHostMode();

    /**
     * FrameContainer answers with its generated view id.
     */
    int getHostId();

    String getWindowName();

    ModuleInfo getModuleInfo();

    /**
     * True keeps the page at url from calling that method of that object.
     */
    boolean isApiBlocked(String url, String object, String method);

    /**
     * level is an android.util.Log priority; message is the text logged.
     */
    void dispatchConsoleMessage(int level, String message, ConsoleMessage cm);

    void printLog(String msg);

    /** A module call through the page's bridge (args may be null). */
    void onModuleCall(String module, String method, String args);
}
