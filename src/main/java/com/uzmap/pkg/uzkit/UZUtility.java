/*
 * Resolves the runtime's URL schemes to input streams and hands out storage directories. Where
 * external app storage is unavailable, it falls back to internal storage. Every directory path it
 * returns has had mkdirs tried on it and ends with "/".
 */
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.os.Environment;

import com.uzmap.pkg.uzcore.RuntimeContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UZUtility {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Opens widget:// (the assets' widget/ folder), file:///android_asset/, file://, fs:// (the
     * external files dir) and plain paths.
     */
    public static InputStream guessInputStream(String url) throws IOException {
        Context context = RuntimeContext.getInstance().getContext();
        if (url.startsWith("widget://")) {
            return context.getAssets().open("widget/" + url.substring("widget://".length()));
        }
        if (url.startsWith(ASSET_PREFIX)) {
            return context.getAssets().open(url.substring(ASSET_PREFIX.length()));
        }
        if (url.startsWith("file://")) {
            return new FileInputStream(url.substring("file://".length()));
        }
        if (url.startsWith("fs://")) {
            return new FileInputStream(new File(externalDir(null), url.substring("fs://".length())));
        }
        // Anything without a known scheme is opened as a path as it stands. A null url fails at
        // the first startsWith with a NullPointerException.
        return new FileInputStream(url);
    }

    public static String getExternalCacheDir() {
        Context context = RuntimeContext.getInstance().getContext();
        File dir = context.getExternalCacheDir();
        return dirPath(dir != null ? dir : context.getCacheDir());
    }

    public static String getCameraStoragePath(String mediaType) {
        return dirPath(externalDir(Environment.DIRECTORY_DCIM));
    }

    public static String getExternaDownloadDir() {
        return dirPath(externalDir(Environment.DIRECTORY_DOWNLOADS));
    }

    private static File externalDir(String type) {
        Context context = RuntimeContext.getInstance().getContext();
        File dir = context.getExternalFilesDir(type);
        // getExternalFilesDir gives null when external storage is unavailable. The same type
        // folder under internal files is then used, or the files dir itself when type is null.
        return dir != null ? dir : new File(context.getFilesDir(), type == null ? "" : type);
    }

    private static String dirPath(File dir) {
        // Creates missing parents and leaves an existing directory as it is.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
