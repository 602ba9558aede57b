package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * A value that a module method returns to the page at once.
 */
public class ModuleResult {

    public final Object value;

    public ModuleResult(Object value) {
        this.value = value;
    }

    /**
     * The value as JSON text: strings quoted, objects, arrays, numbers and booleans as they are.
     */
    public String quote() {
        // The string hi becomes "hi", with quotes added and inner quotes escaped; a null value
        // becomes null.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /** The plain value, as ES hands it to the page. */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
