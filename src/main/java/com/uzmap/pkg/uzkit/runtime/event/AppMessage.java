package com.uzmap.pkg.uzkit.runtime.event;

/**
 * A text message the app sends to the management server.
 */
public class AppMessage {

    /**
     * Sent as a plain string in the messages array of the /events request.
     */
    public final String content;

    public AppMessage(String content) {
        this.content = content;
    }
}
