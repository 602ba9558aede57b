package com.uzmap.pkg.uzkit.runtime.event;

import org.json.JSONObject;

/**
 * An event the app reports to the management server: a name and its data (may be null).
 */
public class AppEvent {

    public final String name;
    public final JSONObject data;

    /**
     * Nothing is checked here; data may be null.
     */
    public AppEvent(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }
}
