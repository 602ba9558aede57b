package com.uzmap.pkg.uzcore;

/**
 * An object that a frame adds to its page as a JavaScript interface.
 */
public interface JsInterface {
}
