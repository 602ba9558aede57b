package com.uzmap.pkg.uzcore;

/**
 * The runtime's state; the start marks it ready once the widget and runtime are set up.
 */
public final class UZCoreEnv {

    private static final UZCoreEnv INSTANCE = new UZCoreEnv();
    /**
     * Volatile, so the ready flag set by the start is seen on other threads.
     */
    private volatile boolean ready;

    public static UZCoreEnv get() {
        return INSTANCE;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
