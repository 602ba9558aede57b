package com.uzmap.pkg.web;

import android.content.Intent;
import android.webkit.ConsoleMessage;

import com.uzmap.pkg.uzcore.JsInterface;

/**
 * The bridge that a page calls: A reads an attribute, E and ES call a module's method, G calls a
 * tagged method, require describes a module.
 */
public interface JsBridge extends JsInterface {

    String A(int attr);

    String E(String jsobject, String jsmethod, String jsArgs);

    String ES(String jsobject, String jsmethod);

    /**
     * mtag selects the tagged method; jsArgs carries its arguments as text.
     */
    String G(int mtag, String jsArgs);

    String require(String module);

    /**
     * The page's console output reaches the bridge through this.
     */
    void onConsoleMessage(ConsoleMessage cm);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
