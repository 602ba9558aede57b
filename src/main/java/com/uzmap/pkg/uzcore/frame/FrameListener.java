package com.uzmap.pkg.uzcore.frame;

/**
 * Told of a frame's events: type 0 page started, 1 progress, 2 finished, 3 error, 4 message.
 */
public interface FrameListener {

    /**
     * FrameContainer passes url, code, name and data on unchanged.
     */
    void onFrameEvent(String url, int type, int code, String name, String data);
}
