package com.uzmap.pkg.uzcore.engine.api;

public final class ModuleNames {

    /**
     * The name of the bridge module, also the name of its JavaScript interface.
     */
    public static String getApiName() {
        // Changing this renames the object pages reach the bridge by.
        return "api";
    }
}
