package com.uzmap.pkg.debug;

import android.content.Context;

import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzkit.runtime.ServerRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the app's module calls, and a ping, as JSON to {base}/api on the tool's HTTP server,
 * off the main thread. Nothing is posted before the tool has given its base url.
 */
public class ApiTracker {

    private final Context context;
    /**
     * One thread keeps posts in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ApiTracker(Context context) {
        this.context = context;
    }

    public void track(String component, String action, String data, String appKey, boolean filterEnabled) {
        JsonBuilder json = new JsonBuilder();
        json.put("type", "track");
        json.put("component", component);
        json.put("action", action);
        json.put("data", data);
        json.put("appKey", appKey);
        json.put("filterEnabled", filterEnabled);
        post(json.toString());
    }

    public void ping() {
        post(new JsonBuilder().put("type", "ping").toString());
    }

    private void post(final String body) {
        // The url is read at each post, so a newly saved one applies at once. The empty default
        // drops the post.
        final String baseUrl = DebugStorage.getInstance(context).getBaseUrl();
        if (DebugUtil.isEmpty(baseUrl)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed post is logged and not retried.
                    ServerRequest.send(baseUrl + "/api", body);
                } catch (Exception e) {
                    DebugUtil.logException(e);
                }
            }
        });
    }
}
