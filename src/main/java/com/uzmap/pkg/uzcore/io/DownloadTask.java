/*
 * Runs on its own thread to save media named by a URL into the camera storage folder for the given
 * media type, then reports the outcome to a module callback. run picks the route: URLs starting
 * with "http" go through HttpDownload with resume enabled, and anything else is copied from a
 * local input stream. Both routes name the target with buildSavePath and finish in notifyResult.
 * notifyResult asks the media scanner to index the file on success and always sends a JSON object
 * with status and msg.
 */
package com.uzmap.pkg.uzcore.io;

import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.MimeUtil;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpDownload;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadTask extends Thread {

    private final String url;
    private final String mediaType;
    private final UZModuleContext moduleContext;

    public DownloadTask(final String url, final String mediaType, final UZModuleContext moduleContext) {
        this.mediaType = mediaType;
        this.url = url;
        this.moduleContext = moduleContext;
    }

    @Override
    public void run() {
        // "https" URLs also match this prefix. Every other URL, including local paths, is resolved
        // by guessInputStream.
        if (url.startsWith("http")) {
            downloadRemote(url, mediaType, moduleContext);
        } else {
            saveLocalStream(url, mediaType, moduleContext);
        }
    }

    /**
     * Only queues the download on the shared client and returns; the result is handled later in
     * onFinish.
     */
    private void downloadRemote(final String url, final String mediaType, final UZModuleContext context) {
        final HttpDownload download = new HttpDownload(url);

        download.setAllowResume(true);
        final String savePath = buildSavePath(url, mediaType);
        download.setSavePath(savePath);
        // The default save path is the folder that contains savePath.
        download.setDefaultSavePath(new File(savePath).getParent());
        download.addCallback(new RequestCallback() {
            @Override
            public void onFinish(final HttpResult response) {
                File file = new File(savePath);

                if (response.success()) {
                    try {
                        // A name ending in "bin" is given an extension from the response content
                        // type. For example, if extensionForMimeType returns "png", ".../a.bin"
                        // becomes ".../a.png", because only the last three characters are cut and
                        // the dot is kept.
                        if (savePath.endsWith("bin") && response.contentType != null) {
                            final String extension = MimeUtil.extensionForMimeType(response.contentType);
                            if (extension != null) {
									// swap the generic "bin" ending for one derived from the content type
									String altSavePath = savePath.substring(0, savePath.length() - 3) + extension;
									// From here on, file points to the renamed path, and the scan
									// and result report that path.
									file = new File(altSavePath);
									new File(savePath).renameTo(file);
							}
                        }
                    } catch (final Exception e) {
                        //do nothing
                    }
                }

                // When the download fails, file is still the original savePath.
                notifyResult(response.success(), response.getDes(), file, context);
            }
        });

        APICloudHttpClient.instance().download(download);
    }

    /**
     * The file name comes from URLUtil.guessFileName. If it is empty, a random "p-<n>.jpg" name is
     * used, and the name is appended directly to the storage path.
     */
    private String buildSavePath(final String url, final String mediaType) {
        final String mediaPath = UZUtility.getCameraStoragePath(mediaType);
        String name = URLUtil.guessFileName(url, "", "");
        if (StringUtil.isEmpty(name)) {
            name = "p-" + UZCoreUtil.random() + ".jpg";
        }
        return mediaPath + name;
    }

    /**
     * Scan failures are swallowed so that the callback always fires. file is only used when status
     * is true, which keeps a null file away from Uri.fromFile.
     */
    private void notifyResult(final boolean status, final String msg, final File file, final UZModuleContext context) {
        if (status) {
            try {
                final Uri pictureUri = Uri.fromFile(file);
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
                context.getContext().sendBroadcast(intent);
            } catch (final Exception e) {
            }
        }

        final JsonBuilder result = new JsonBuilder();
        result.put("status", status);
        result.put("msg", msg);
        context.success(result.build(), true);
    }

    /**
     * Copies synchronously on this thread. msg stays "" on success, is "file not found" when no
     * stream could be opened, and is otherwise the exception's message.
     */
    private void saveLocalStream(final String url, final String mediaType, final UZModuleContext context) {
        final String savePath = buildSavePath(url, mediaType);
        String msg = "";
        boolean success = true;
        File file = null;

        InputStream input = null;

        try {
            input = UZUtility.guessInputStream(url);
        } catch (final Exception e) {
            // do nothing
        }

        if (input == null) {
            msg = "file not found";
            success = false;
        } else {
            file = new File(savePath);
            // Try-with-resources closes both streams even when the copy throws.
            try (InputStream in = input; OutputStream os = new FileOutputStream(file)) {
                file.exists();
                final byte[] buffer = new byte[8192];
                int read = 0;
                while ((read = in.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
                success = false;
            }
        }

        notifyResult(success, msg, file, context);
    }

}
