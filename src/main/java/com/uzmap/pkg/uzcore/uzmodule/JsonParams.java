package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The arguments of a module call, a JSON object; text that is not one gives an empty object.
 */
public class JsonParams extends JSONObject {

    public JsonParams(String json) {
        try {
            // The super constructor can't sit in a try, so keys are copied one by one. Null text
            // also ends in an empty object.
            JSONObject args = new JSONObject(json);
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String key = it.next();
                put(key, args.get(key));
            }
        } catch (JSONException | NullPointerException e) {
            // not an object: no arguments
        }
    }
}
