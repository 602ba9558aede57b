package com.uzmap.pkg.uzkit.runtime.task;

import android.net.Uri;

import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.external.ToastUtil;
import com.uzmap.pkg.uzkit.runtime.AppConfig;
import com.uzmap.pkg.uzkit.runtime.RuntimeLog;
import com.uzmap.pkg.uzkit.runtime.ServerRequest;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the management server for a newer widget version and runs the tasks handed to it, one
 * at a time on its own thread.
 */
public class UpdateChecker {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts the checks and tasks that are queued or running; isBusy reads it.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public void start(final AppConfig config) {
        run(new Runnable() {
            @Override
            public void run() {
                check(config);
            }
        });
    }

    public void addTask(AppTask task) {
        run(task);
    }

    /**
     * True while a check or a task waits or runs.
     */
    public boolean isBusy() {
        return pending.get() > 0;
    }

    private void run(final Runnable job) {
        // Incremented before queuing, so isBusy is already true when run returns.
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /**
     * The server answers {"version": latest}; a newer one is shown to the user.
     */
    private void check(AppConfig config) {
        try {
            String answer = ServerRequest.send(config.getServerUrl() + "/update?wid="
                    + Uri.encode(config.getWidgetId()) + "&version=" + Uri.encode(config.getWidgetVersion()), null);
            // A non-JSON answer or a missing "version" throws and ends in the log below.
            String latest = new JSONObject(answer).getString("version");
            if (isNewer(latest, config.getWidgetVersion())) {
                ToastUtil.show(CoreUtils.NEW_VERSION + latest);
            }
        } catch (Exception e) {
            RuntimeLog.log("update check failed: " + e);
        }
    }

    /**
     * Dotted versions, compared part by part as numbers; a missing part counts as 0.
     */
    private static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A non-numeric part such as "0-beta" throws NumberFormatException, which check
            // catches. E.g. "2.1" against "2.0.9": 1 > 0, newer.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // All parts equal, e.g. "1.0" against "1": not newer.
        return false;
    }
}
