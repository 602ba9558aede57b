package com.uzmap.pkg.debug;

/**
 * What DebugJob tells the debug ball: the connection state, a sync's start, progress and end,
 * and a page to open.
 */
public interface DebugListener {

    /** 1 connected, 0 closed, 2 error. */
    void onStateChanged(int state);

    /** A sync starts: the app's dir and its file count. */
    void onStart(String path, int count);

    /**
     * A page url the tool asks the app to open.
     */
    void onOpen(String url);

    /**
     * appId's files done so far, of total.
     */
    void onProgress(String appId, int progress, int total);

    /** A sync ended; appId is the synced app's id. */
    void onFinished(String appId);
}
