package com.uzmap.pkg.uzcore.io;

import android.content.Context;

import com.uzmap.pkg.common.util.ByteArrayBuilder;
import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetCache {
    private static String moduleJsonPath = "uzmap/module.json";

    private static String keyPath = "widget/res/key.xml";


    /**
     * Returns null instead of throwing when the asset is missing or cannot be opened, so every
     * caller has to handle null.
     */
    public static InputStream openAsset(final Context ctx, final String url) {
        InputStream in = null;

        try {
            in = ctx.getAssets().open(url);
        } catch (final Exception e) {
            // do nothing.
        }

        return in;
    }

    /**
     * Streams the asset into the file in 8 KB chunks and returns true only after all bytes have
     * been written and flushed. On an error it returns false and may leave a partly written file.
     * The finally block closes both streams on every path.
     */
    public static boolean copyAssetToFile(final Context ctx, final String url, final File file) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = openAsset(ctx, url);
            if (in == null) {
                // The finally block still runs here, and closeQuietly skips the null streams.
                return false;
            }
            out = new BufferedOutputStream(new FileOutputStream(file));

            final byte[] data = new byte[8192];
            int read;

            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }

            out.flush();

            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return false;
    }

    private static void closeQuietly(final Closeable c) {
        try {
            if (c != null) c.close();
        } catch (final Exception e) {
            //do nothing
        }
    }

    public static byte[] readKey(final Context ctx) {
        return readBytes(ctx, keyPath);
    }

    public static byte[] readStream(final InputStream is) throws IOException {
        return readStream(is, 8 * 1024);
    }

    /**
     * bufferSize only sets the builder's starting capacity; the reads always use a fixed 8 KB
     * chunk. A null stream becomes an IOException, which is how readBytes handles a missing asset.
     */
    public static byte[] readStream(final InputStream is, final int bufferSize) throws IOException {
        if (is == null) throw new IOException("InputStream can not be null");

        final ByteArrayBuilder output = new ByteArrayBuilder(bufferSize);

        int read;
        final byte[] data = new byte[8 * 1024];

        while (-1 != (read = is.read(data))) {
            output.append(data, 0, read);
        }

        return output.toByteArray();
    }

    public static String readModuleJson(final Context ctx) {
        return readText(ctx, moduleJsonPath);
    }

    public static String readText(final Context ctx, final String url) {
        final byte[] buffer = readBytes(ctx, url);
        // Decodes with the platform default charset.
        return buffer != null ? new String(buffer) : "";
    }

    /**
     * Never returns null. A missing asset makes openAsset return null and readStream throw, which
     * yields an empty array. For example, readText on a missing path gives "".
     */
    public static byte[] readBytes(final Context ctx, final String url) {
        byte[] bytes = null;

        InputStream in = null;

        try {
            in = openAsset(ctx, url);
            bytes = readStream(in);
            in.close();
        } catch (final Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e1) {
                    // do nothing.
                }
            }
        }

        return bytes != null ? bytes : new byte[]{};
    }

    public static String resolveCachedUrl(final Context context, String path) {
        if (!StringUtil.isEmpty(path)) {

            try {
                path = path.replaceFirst("widget://", "widget/");

                final String cacheDir = UZUtility.getExternalCacheDir();
                final File file = new File(cacheDir + path);

                // Rejects paths such as "widget/../../x" whose canonical form resolves outside the
                // cache folder.
                if (!isWithinDir(cacheDir, file)) {
                    return null;
                }

                // An existing cached copy is reused as is; the asset is copied only once per path.
                // A copy that fails midway is deleted, so the next call copies again.
                if (!file.exists()) {
                    // The parent folders must exist before FileOutputStream can create the file.
                    file.getParentFile().mkdirs();
                    if (!copyAssetToFile(context, path, file)) {
                        file.delete();
                        return null;
                    }
                }

                path = "file://" + cacheDir + path;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/cache" from
     * matching "/cache2/x".
     */
    private static boolean isWithinDir(final String dir, final File file) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
}
