/*
 * Parses the message once, in the constructor. Text that is not JSON leaves json null and type -1,
 * and isError reports that case.
 */
package com.uzmap.pkg.debug;

import org.json.JSONObject;

/**
 * A command from the development tool: a JSON object whose "command" is its type.
 */
public class DebugMessage {

    public final int type;
    private final JSONObject json;

    public DebugMessage(String message) {
        JSONObject parsed = null;
        try {
            parsed = new JSONObject(message);
        } catch (Exception e) {
            DebugUtil.logException(e);
        }
        json = parsed;
        // Also -1 when "command" is absent or not a number.
        type = parsed != null ? parsed.optInt("command", -1) : -1;
    }

    public boolean isError() {
        return json == null;
    }

    /**
     * Missing keys give an empty string, but no getter may be called when isError is true, because
     * json is null then.
     */
    public String getAppId() {
        return json.optString("appid");
    }

    public boolean isFilterEnabled() {
        return json.optBoolean("filterEnabled");
    }

    public String getFilterId() {
        return json.optString("filterId");
    }

    public String getAppKey() {
        return json.optString("appKey");
    }

    public String getPayload() {
        return json.optString("payload");
    }

    public String getPort() {
        return json.optString("port");
    }
}
