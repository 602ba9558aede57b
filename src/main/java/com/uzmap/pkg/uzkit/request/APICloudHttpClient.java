/*
 * Keeps one process-wide client that runs image fetches and downloads on a pool of three threads,
 * with an LRU memory cache of decoded bitmaps counted in KB. getImage answers from the cache when
 * it can; otherwise it fetches, decodes and caches on the pool and posts the outcome to the main
 * thread. displayImage is built on getImage. download runs UZHttpClient.download on the same pool
 * and passes the wrapped Response to each callback.
 */
package com.uzmap.pkg.uzkit.request;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.uzmap.pkg.drawable.BitmapLoader;
import com.uzmap.pkg.util.MainThreadUtil;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.io.AssetCache;
import com.uzmap.pkg.uzkit.fineHttp.UZHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches network images (kept in a memory cache) and runs downloads.
 */
public final class APICloudHttpClient {

    /**
     * Set only inside the synchronized createInstance, so two threads cannot build two clients.
     */
    private static APICloudHttpClient instance;

    /**
     * At most three fetches or downloads run at once and the rest wait in the queue, so a long
     * download holds back images.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> cache;

    private APICloudHttpClient(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An eighth of the app's memory class, in KB.
        cache = new LruCache<String, Bitmap>(am.getMemoryClass() * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts in KB to match the capacity: a 1000x1000 ARGB_8888 bitmap takes 4,000,000
                // bytes and counts as 3906; anything under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized APICloudHttpClient createInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is read, for its memory class; later calls return the
            // same client.
            instance = new APICloudHttpClient(context.getApplicationContext());
        }
        return instance;
    }

    public static APICloudHttpClient instance() {
        return createInstance(RuntimeContext.getInstance().getContext());
    }

    public static ImageOption builder(String url) {
        return new ImageOption(url);
    }

    /**
     * A bitmap in the memory cache is returned at once. Otherwise null is returned and the image
     * is fetched off the main thread and handed to the listener on it: as bytes with justBuffer,
     * else decoded within the option's limits (0 is no limit) and cached.
     */
    public Bitmap getImage(final ImageOption option, final BitmapListener listener, final boolean justBuffer) {
        final String key = option.url + "#" + option.maxWidth + "x" + option.maxHeight;
        // justBuffer bypasses the cache both ways: raw bytes are never served from it or put in
        // it.
        Bitmap cached = justBuffer ? null : cache.get(key);
        if (cached != null) {
            // A cache hit returns at once and the listener is never called.
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                byte[] data = null;
                Bitmap bitmap = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(option.url).openConnection();
                    code = conn.getResponseCode();
                    // Any status other than 200 leaves data null and reaches onError unchanged,
                    // for example 404.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        data = AssetCache.readStream(in);
                        in.close();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // An exception, even after a status arrived, turns the outcome into -1.
                    code = -1;
                }
                if (data != null && !justBuffer) {
                    bitmap = decode(data, option.maxWidth, option.maxHeight);
                    if (bitmap != null) {
                        cache.put(key, bitmap);
                    } else {
                        // Bytes that fail to decode turn a 200 into -1 for onError.
                        code = -1;
                    }
                }
                deliver(listener, code, justBuffer ? data : null, bitmap);
            }
        });
        return null;
    }

    private void deliver(final BitmapListener listener, final int code, final byte[] data, final Bitmap bitmap) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Bytes win over a bitmap, and either wins over an error. A justBuffer fetch that
                // failed still ends in onError.
                if (data != null) {
                    listener.onFinish(data);
                } else if (bitmap != null) {
                    listener.onFinish(bitmap, true);
                } else {
                    listener.onError(code);
                }
            }
        });
    }

    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions. BitmapLoader.sampled then uses them with the
        // limits to build the options for the real decode, whose null result marks bad data.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return BitmapFactory.decodeByteArray(data, 0, data.length, BitmapLoader.sampled(opts, maxWidth, maxHeight));
    }

    /**
     * Shows the image in the view once it is there.
     */
    public void displayImage(ImageOption option, final ImageView view) {
        // The scale type is changed only when the option sets one.
        if (option.scaleType != null) {
            view.setScaleType(option.scaleType);
        }
        // On a miss the view is filled later on the main thread, and errors leave it unchanged.
        Bitmap cached = getImage(option, new BitmapListener() {
            @Override
            public void onError(int statusCode) {
            }

            @Override
            public void onFinish(Bitmap bitmap, boolean fromNet) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onFinish(byte[] data) {
            }
        }, false);
        if (cached != null) {
            view.setImageBitmap(cached);
        }
    }

    /**
     * Runs the download off the calling thread and hands the result to its callbacks there.
     */
    public void download(final HttpDownload download) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The transfer runs on this pool thread with no progress listener.
                // UZHttpClient.cancelDownload with this download's tag still stops it, since both
                // share the UZHttpClient instance.
                HttpResult result = new HttpResult(UZHttpClient.get().download(download, null));
                // Callbacks run on the pool thread, in the order they were added, and all receive
                // the same HttpResult.
                for (RequestCallback callback : download.callbacks) {
                    callback.onFinish(result);
                }
            }
        });
    }

    public static class ImageOption {

        /**
         * maxWidth and maxHeight are set directly on the fields and become part of the cache key.
         */
        public final String url;
        public ImageView.ScaleType scaleType;
        public int maxWidth;
        public int maxHeight;

        public ImageOption(String url) {
            this.url = url;
        }

        public void setScaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
        }
    }

    public interface BitmapListener {

        /**
         * statusCode is the HTTP status, or -1 when none came or the image could not be decoded.
         */
        void onError(int statusCode);

        /**
         * getImage always passes true here, because cache hits are returned to the caller instead
         * of reported.
         */
        void onFinish(Bitmap bitmap, boolean fromNet);

        /**
         * Gets the raw response body when getImage is called with justBuffer.
         */
        void onFinish(byte[] data);
    }
}
