package com.uzmap.pkg.uzkit.runtime;

import android.os.Bundle;

/**
 * The params the app was launched with: the start intent's extras.
 */
public class LaunchParams {

    private final Bundle extras;

    public LaunchParams(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Null when the app was started without extras or the name is absent.
     */
    public String getString(String name) {
        return extras == null ? null : extras.getString(name);
    }
}
