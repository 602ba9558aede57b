package com.uzmap.pkg.debug;

import android.content.Context;

import com.uzmap.pkg.uzcore.external.JsonBuilder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the app's module calls, and a ping, as JSON to {base}/api on the tool's HTTP server,
 * off the main thread. Nothing is posted before the tool has given its base url.
 */
public class ApiTracker {

    private final Context context;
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
        final String baseUrl = DebugStorage.getInstance(context).getBaseUrl();
        if (DebugUtil.isEmpty(baseUrl)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/api").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    DebugUtil.logException(e);
                }
            }
        });
    }
}
