package com.uzmap.pkg.uzkit.runtime.task;

/**
 * A task that the update checker runs on its thread.
 */
public interface AppTask extends Runnable {
}
