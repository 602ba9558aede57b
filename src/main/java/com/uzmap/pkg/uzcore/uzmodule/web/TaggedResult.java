package com.uzmap.pkg.uzcore.uzmodule.web;

import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;

/**
 * The result of a tagged call.
 */
public class TaggedResult extends ModuleResult {

    public TaggedResult(Object value) {
        // Carries the value as the module returned it; the tag is not kept.
        super(value);
    }
}
