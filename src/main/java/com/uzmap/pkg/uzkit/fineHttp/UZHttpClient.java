/*
 * Downloads a URL into a file over HttpURLConnection, either on a shared thread pool through
 * execute or on the caller's thread through download. Data goes to a path + ".part" file, which is
 * appended to on resume and renamed to the save path once the stream ends. Cancellation is a
 * shared set of request tags: the read loop polls it, and the download that owns a tag removes it
 * when that download ends.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import android.webkit.URLUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UZHttpClient {

    private static final UZHttpClient INSTANCE = new UZHttpClient();
    private static final String PART = ".part";

    /**
     * A cached pool: each execute starts at once on an idle or new thread, with no queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A concurrent set, because cancelDownload and the download threads touch it from different
     * threads.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static UZHttpClient get() {
        return INSTANCE;
    }

    /**
     * Runs the download off the calling thread.
     */
    public void execute(final RequestParam param, final ProgressListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(param, listener);
            }
        });
    }

    /**
     * A cancelled download stops at its next read and reports nothing more.
     */
    public void cancelDownload(String tag) {
        cancelled.add(tag);
    }

    /**
     * The download routine of both HTTP clients. Saves the url to the save path, or to a name
     * guessed from the url and response in the default save path. It writes to a partial file
     * beside the save path (path + ".part"), resumed when allowed, and renames it when complete.
     * Tells the listener (may be null) as ProgressListener says.
     */
    public Response download(RequestParam param, ProgressListener listener) {
        String tag = param.getTag();
        String path = param.savePath;
        String type = null;
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(param.getUrl()).openConnection();
            conn.setUseCaches(param.isCacheable());
            // Resuming needs an explicit save path. The .part length becomes the start of a Range
            // request, so 1000 bytes on disk asks for bytes=1000-.
            long offset = path != null && param.allowResume ? new File(path + PART).length() : 0;
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            code = conn.getResponseCode();
            // Statuses of 400 and up go to the catch and are kept as the Response's code; every
            // other failure gives -1.
            if (code >= 400) {
                throw new IOException(code + " " + conn.getResponseMessage());
            }
            // A server that ignores Range answers 200 with the whole body, so the part file is
            // rewritten from zero instead of appended to.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                offset = 0;
            }
            type = conn.getContentType();
            // With no save path, offset is already 0. The name comes from the url,
            // Content-Disposition and content type, placed in the default save path.
            if (path == null) {
                String name = URLUtil.guessFileName(param.getUrl(), conn.getHeaderField("Content-Disposition"), type);
                path = new File(param.getDefaultSavePath(), name).getPath();
            }
            long length = conn.getContentLength();
            // total includes the bytes already on disk: resuming 1000 bytes with a Content-Length
            // of 3000 gives 4000, so progress starts at 25%.
            long total = length > 0 ? length + offset : -1;
            long done = offset;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            File part = new File(path + PART);
            OutputStream out = new FileOutputStream(part, offset > 0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Cancellation is checked after each read, so the last buffer read is dropped
                // without being written.
                while ((read = in.read(buffer)) != -1 && !cancelled.contains(tag)) {
                    out.write(buffer, 0, read);
                    done += read;
                    // The whole percent only throttles reports to one per change, while the float
                    // sent is exact. With no known length, percent stays -1, equal to the starting
                    // lastPercent, so no progress is reported.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (listener != null && param.willReportProgress() && percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(0, new JSONObject().put("percent", done * 100f / total));
                    }
                }
            } finally {
                // Both streams close even when a read fails, before the catch runs.
                in.close();
                out.close();
            }
            // A cancelled download keeps its .part file, so a later resumable request can continue
            // it, and nothing is reported.
            if (cancelled.remove(tag)) {
                return new Response(-1, type, path, "cancelled");
            }
            // Only a loop that reached the end of the stream gets here, so the part file is
            // complete.
            part.renameTo(new File(path));
            Response response = new Response(code, type, path, conn.getResponseMessage());
            if (listener != null) {
                listener.onProgress(1, new JSONObject().put("savePath", path).put("contentType", type));
                listener.onResult(response);
            }
            return response;
        } catch (Exception e) {
            Response response = new Response(code >= 400 ? code : -1, type, path, e.getMessage());
            // A download that was cancelled and then failed stays silent; remove also clears its
            // tag.
            if (!cancelled.remove(tag) && listener != null) {
                listener.onProgress(2, new JSONObject());
                listener.onResult(response);
            }
            return response;
        } finally {
            // The connection is disconnected on every outcome: success, cancellation and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
