package com.uzmap.pkg.uzcore.uzmodule.internal;

import org.json.JSONObject;

/**
 * Where a module sends its results.
 */
public interface ModuleCallback {

    /**
     * A delete of true marks this as the last result of the call.
     */
    void success(JSONObject ret, boolean delete);

    void interrupt();
}
