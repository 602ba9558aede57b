/*
 * Sends lifecycle and location reports to the server as JSON POSTs to /report. Each on* method
 * starts a body with a type field, and report adds the widget id and version to it. One shared
 * single-thread executor then sends the bodies in the order they were queued. A failed report is
 * logged and dropped, with no retry.
 */
package com.uzmap.pkg.uzkit.runtime.monitor;

import android.content.Context;

import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzkit.runtime.AppConfig;
import com.uzmap.pkg.uzkit.runtime.RuntimeLog;
import com.uzmap.pkg.uzkit.runtime.ServerRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports the app's lifecycle to the management server's /report, one report at a time on its
 * own thread, in the order they were made.
 */
public class LifecycleMonitor {

    private static LifecycleMonitor instance = null;
    private final AppConfig config;
    /**
     * A single worker thread keeps the reports in submission order and keeps network calls off the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LifecycleMonitor(AppConfig config) {
        this.config = config;
    }

    /**
     * Only the first call's config takes effect.
     */
    public static LifecycleMonitor getInstance(Context context, AppConfig config) {
        if (instance == null) {
            instance = new LifecycleMonitor(config);
        }
        return instance;
    }

    public void onStart() {
        report(new JsonBuilder().put("type", "start"));
    }

    public void onStop() {
        report(new JsonBuilder().put("type", "stop"));
    }

    public void onResume() {
        report(new JsonBuilder().put("type", "resume"));
    }

    public void onPause() {
        report(new JsonBuilder().put("type", "pause"));
    }

    public void onFinish() {
        report(new JsonBuilder().put("type", "finish"));
    }

    /**
     * The location report carries longitude and latitude as numbers next to the type.
     */
    public void onLocation(double lon, double lat) {
        report(new JsonBuilder().put("type", "location").put("lon", lon).put("lat", lat));
    }

    private void report(final JsonBuilder body) {
        // Widget id and version are added on the caller's thread before the body is handed to the
        // worker, which only reads it from then on.
        body.put("wid", config.getWidgetId()).put("version", config.getWidgetVersion());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerRequest.send(config.getServerUrl() + "/report", body.toString());
                } catch (Exception e) {
                    // A report that fails is not queued again, so later reports still go out in
                    // order without it.
                    RuntimeLog.log("report failed: " + e);
                }
            }
        });
    }
}
