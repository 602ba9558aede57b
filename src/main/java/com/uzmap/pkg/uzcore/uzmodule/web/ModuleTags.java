package com.uzmap.pkg.uzcore.uzmodule.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the methods of the loaded modules, so a page can call one by its tag.
 */
public final class ModuleTags {

    /**
     * A tag is an index into this list; entries are never removed, so a tag keeps its meaning for
     * the process.
     */
    private static final List<String[]> TAGS = new ArrayList<String[]>();

    /** The tag of module.method, numbered on first sight. */
    public static synchronized int tag(String module, String method) {
        // Synchronized, so two threads cannot number the same pair twice; a pair seen before gets
        // its old tag.
        for (int i = 0; i < TAGS.size(); i++) {
            if (TAGS.get(i)[0].equals(module) && TAGS.get(i)[1].equals(method)) {
                return i;
            }
        }
        TAGS.add(new String[]{module, method});
        return TAGS.size() - 1;
    }

    public static synchronized String getMethodName(int tag) {
        // A tag outside the table gives null.
        return tag >= 0 && tag < TAGS.size() ? TAGS.get(tag)[1] : null;
    }

    public static synchronized String getModuleName(int tag) {
        return tag >= 0 && tag < TAGS.size() ? TAGS.get(tag)[0] : null;
    }
}
