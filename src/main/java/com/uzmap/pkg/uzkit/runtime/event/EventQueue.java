/*
 * Collects app events and text messages from any thread and sends them together to the server in
 * one JSON POST when flush is called. Both lists are guarded by the queue's own lock. Flush copies
 * them under that lock, sends outside it, and after a successful send removes only what it sent.
 */
package com.uzmap.pkg.uzkit.runtime.event;

import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzkit.runtime.AppConfig;
import com.uzmap.pkg.uzkit.runtime.RuntimeLog;
import com.uzmap.pkg.uzkit.runtime.ServerRequest;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Events and messages wait here until flush sends them to the management server's /events.
 */
public class EventQueue {

    private final AppConfig config;
    private final List<AppEvent> events = new ArrayList<AppEvent>();
    private final List<AppMessage> messages = new ArrayList<AppMessage>();

    public EventQueue(AppConfig config) {
        this.config = config;
    }

    public synchronized void addEvent(AppEvent e) {
        events.add(e);
    }

    public synchronized void addMessage(AppMessage message) {
        messages.add(message);
    }

    /**
     * Sends what is queued in one request on the caller's thread; what was sent leaves the
     * queue, what failed to send stays.
     */
    public void flush() {
        // The arrays are filled under the lock but the request goes out after it is released, so
        // addEvent and addMessage never wait on the network.
        JSONArray eventArray = new JSONArray();
        JSONArray messageArray = new JSONArray();
        synchronized (this) {
            for (AppEvent e : events) {
                eventArray.put(new JsonBuilder().put("name", e.name).put("data", e.data).build());
            }
            for (AppMessage message : messages) {
                messageArray.put(message.content);
            }
        }
        // When nothing is queued, no request is made at all.
        if (eventArray.length() == 0 && messageArray.length() == 0) {
            return;
        }
        try {
            // The body carries the widget id and version with both arrays; each message is sent as
            // its bare content string.
            ServerRequest.send(config.getServerUrl() + "/events", new JsonBuilder()
                    .put("wid", config.getWidgetId()).put("version", config.getWidgetVersion())
                    .put("events", eventArray).put("messages", messageArray).toString());
            synchronized (this) {
                // Anything added during the send sits after the snapshot, so clearing the first N
                // entries removes exactly what was sent. Example: 3 events are snapshotted and 2
                // more are added meanwhile; subList(0, 3) clears the 3 and leaves the 2 for the
                // next flush.
                events.subList(0, eventArray.length()).clear();
                messages.subList(0, messageArray.length()).clear();
            }
        } catch (Exception e) {
            // A failed send removes nothing, so the same items go out again with the next flush.
            RuntimeLog.log("event flush failed: " + e);
        }
    }
}
