package com.uzmap.pkg.uzcore;

/**
 * The base of the page-side objects that are not modules, such as the page storage.
 */
public abstract class WebModule implements JsInterface {
}
