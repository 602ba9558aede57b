package com.uzmap.pkg.uzkit.data;

/**
 * The widget's identity, as its config.xml gives it.
 */
public class UZWidgetInfo {

    public final String id;
    public final String name;
    public final String version;

    /**
     * Any field may be null; ModuleDispatcher.getAttribute shows null as "".
     */
    public UZWidgetInfo(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }
}
