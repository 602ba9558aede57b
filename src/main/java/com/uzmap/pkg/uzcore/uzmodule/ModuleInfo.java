package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * What a frame or window says of the module that opened it.
 */
public class ModuleInfo {

    public final JSONObject info;

    public ModuleInfo(JSONObject info) {
        // Never null, so callers read info without a check.
        this.info = info != null ? info : new JSONObject();
    }
}
