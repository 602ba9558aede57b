package com.uzmap.pkg.uzapp;

/**
 * Whether the app may run its widget; the start sets it once the widget is ready.
 */
public final class AppState {

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean permitted;

    public static boolean isPermitted() {
        return permitted;
    }

    public static void setPermitted(boolean value) {
        permitted = value;
    }
}
