/*
 * Runs one sync on its own thread. It fetches the file list, posts the totals, then downloads each
 * file in list order, posting progress after each one, and finally saves the list's timestamp
 * through the job. All four setters must be called before start, because run uses the fields
 * without checks. An exception at any step is logged and ends the loop, but onComplete is still
 * posted. Every callback goes through job.postTask with no delay.
 */
package com.uzmap.pkg.debug;

import com.uzmap.pkg.uzcore.storage.PathManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Syncs an app from the tool's HTTP server into PathManager's dir for it.
 * GET {base}/list?appid=..&appKey=.. gives {"timestamp": ms, "files": [{"path": "a/b.html",
 * "size": bytes}, ...]}; GET {base}/{path} gives a file. The listener is called on the main
 * thread, and always completes, so the job leaves its busy state; the timestamp is saved only
 * when every file arrived.
 */
public class DebugThread extends Thread {

    private final DebugJob job;
    private String baseUrl;
    private String filterId;
    private String appKey;
    private ThreadListener listener;

    public DebugThread(DebugJob job) {
        super("DebugThread");
        this.job = job;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setListener(ThreadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Both query values are encoded, so a space is sent as %20.
            copy(baseUrl + "/list?appid=" + encode(filterId) + "&appKey=" + encode(appKey), body);
            JSONObject list = new JSONObject(body.toString("UTF-8"));
            JSONArray files = list.getJSONArray("files");
            final String dir = PathManager.getInstance().getAppDir(filterId);
            int size = 0;
            // Byte sizes are summed as an int; an entry without "size" counts as 0.
            for (int i = 0; i < files.length(); i++) {
                size += files.getJSONObject(i).optInt("size");
            }
            final int fileSize = size;
            final int fileNum = files.length();
            // Posted before any download, so the listener has the totals before the first
            // onProgress.
            job.postTask(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(dir, fileSize, fileNum);
                }
            }, 0);
            for (int i = 0; i < fileNum; i++) {
                String path = files.getJSONObject(i).getString("path");
                File file = new File(dir, path);
                // Creates the folders for nested paths; for example, "a/b.html" needs dir/a.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // encode also turns "/" into %2F, so this puts the slashes back: "a b/c.html"
                    // becomes "a+b%2Fc.html", then "a%20b%2Fc.html", then "a%20b/c.html".
                    copy(baseUrl + "/" + encode(path).replace("%2F", "/"), out);
                } finally {
                    out.close();
                }
                // Counts finished files from 1, so the last post equals fileNum.
                final int progress = i + 1;
                job.postTask(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(progress);
                    }
                }, 0);
            }
            // Reached only when every file has downloaded.
            job.saveTimestamp(list.optLong("timestamp"));
        } catch (Exception e) {
            DebugUtil.logException(e);
        }
        // Outside the try, so it runs after success and after failure alike.
        job.postTask(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        }, 0);
    }

    private static String encode(String text) throws IOException {
        // URLEncoder writes spaces as "+", which a path would not decode; a literal "+" is already
        // %2B, so this replace leaves it alone.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    private static void copy(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 becomes an IOException naming the code and the url, which
            // ends the sync.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(conn.getResponseCode() + " " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } finally {
            conn.disconnect();
        }
    }

    /** Called on the main thread. */
    public interface ThreadListener {

        void onComplete();

        void onProgress(int progress);

        /** The app's dir, the total bytes and the file count. */
        void onMessage(String dir, int fileSize, int fileNum);
    }
}
