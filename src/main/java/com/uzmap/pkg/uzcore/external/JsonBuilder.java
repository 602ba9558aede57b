package com.uzmap.pkg.uzcore.external;

import org.json.JSONObject;

/**
 * Builds a JSONObject; put never throws, and a JsonBuilder value nests as an object.
 */
public class JsonBuilder {

    private final JSONObject json = new JSONObject();

    public JsonBuilder put(String key, Object value) {
        try {
            // A nested builder goes in as its JSONObject; a value put rejects, such as NaN, is
            // dropped silently.
            json.put(key, value instanceof JsonBuilder ? ((JsonBuilder) value).build() : value);
        } catch (Exception ignore) {
        }
        return this;
    }

    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
