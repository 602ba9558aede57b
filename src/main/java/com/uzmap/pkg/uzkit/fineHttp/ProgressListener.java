package com.uzmap.pkg.uzkit.fineHttp;

import org.json.JSONObject;

public interface ProgressListener {

    /**
     * state 0: in progress, with "percent"; 1: finished, with "savePath" and "contentType";
     * 2: failed.
     */
    void onProgress(int state, JSONObject result);

    /**
     * Called once at the end, after onProgress with state 1 or 2.
     */
    void onResult(Response result);
}
