package com.uzmap.pkg.uzcore;

import android.webkit.ValueCallback;

/**
 * Receives the result of a script run in a page.
 */
public interface ScriptCallback extends ValueCallback<String> {
}
