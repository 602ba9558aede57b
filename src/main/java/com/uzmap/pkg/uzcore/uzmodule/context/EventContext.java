package com.uzmap.pkg.uzcore.uzmodule.context;

import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * A page's listener for one event type; it is invalid without a callback.
 */
public class EventContext extends UZModuleContext {

    public final int eventType;

    public EventContext(String jsArgs, WebViewContract webView, int eventType) {
        super(jsArgs, webView);
        this.eventType = eventType;
    }

    public boolean isInvalid() {
        return !hasCallback();
    }

    /**
     * Sends text to the listener: as a string when quote is set, else as JSON (empty gives {}).
     */
    public void success(String text, boolean quote, boolean delete) {
        if (quote) {
            // Quoting escapes the text, so any string reaches the page as one JS string.
            callback(JSONObject.quote(text), delete);
        } else {
            // Null or "" would leave an empty argument in the script; {} gives the page an empty
            // object.
            callback(text == null || text.isEmpty() ? "{}" : text, delete);
        }
    }
}
