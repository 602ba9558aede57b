/*
 * Covers three parts against a LocalHttp server: FetchInterceptor loading images and serving page
 * code, DownloadTask saving into camera storage with resume from a .part file, and DownloadDialog
 * downloading, opening, failing and cancelling. Each callback adds its result to got, and next(n)
 * waits until n results exist, so each helper records the size before starting its request. The
 * dialog test also starts a download through a FrameContainer WebView's download listener, which
 * shows that web-view downloads lead to a DownloadDialog.
 */
package com.uzmap.pkg.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.apicloud.deepengine.apiadapt.CodeRequest;
import com.apicloud.deepengine.apiadapt.ImageRequest;
import com.apicloud.deepengine.apiadapt.ImageRespon;
import com.uzmap.pkg.LocalHttp;
import com.uzmap.pkg.uzapp.AppState;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.UZCoreEnv;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.io.DownloadTask;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.webview.DownloadDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FetchInterceptor, DownloadTask and DownloadDialog. */
@RunWith(RobolectricTestRunner.class)
public class FetchesAndDownloadsTest {

    /**
     * Callbacks add to this list while the test thread polls it, so it is a concurrent list.
     */
    private final List<Object> got = new CopyOnWriteArrayList<Object>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalHttp http = new LocalHttp();
    private final ImageRespon respon = new ImageRespon() {
        public void onSuccess(Bitmap bitmap) { got.add(bitmap); }
        public void onSuccess(byte[] data) { got.add(data); }
        public void onFailed() { got.add("failed"); }
        public void onFailed(String reason) { got.add("failed"); }
    };

    {
        // Runs for each test instance, after the field initialisers, so the context is set before
        // any loader runs.
        RuntimeContext.getInstance().setContext(app);
    }

    private String file(String name, byte[] data) throws Exception {
        return Files.write(new File(app.getFilesDir(), name).toPath(), data).toString();
    }

    /**
     * Waits until the list reaches size, then returns the entry at that position.
     */
    private Object next(int size) throws Exception {
        LocalHttp.until(() -> got.size() == size);
        return got.get(size - 1);
    }

    private Object fetch(String path, int height, boolean thumbnail, boolean justBuffer) throws Exception {
        ImageRequest request = new ImageRequest(http.url(path));
        request.height = height;
        request.thumbnail = thumbnail;
        request.justBuffer = justBuffer;
        // The target size is taken before the request, so older results can't satisfy the wait.
        int size = got.size() + 1;
        new FetchInterceptor(app).requestImage(request, respon);
        return next(size);
    }

    @Test
    public void imagesLocalNetworkCachedSizedOrFailed() throws Exception {
        byte[] png = LocalHttp.png(400, 200);
        new FetchInterceptor(app).requestImage(new ImageRequest(file("a.png", png)), respon);
        // A local path is loaded at once: the bitmap is read without waiting.
        assertEquals(400, ((Bitmap) got.get(0)).getWidth());
        http.serve("/a.png", 200, "image/png", png);
        // Height 100 on a 400×200 image keeps the aspect ratio: 400 × 100 / 200 gives width 200.
        Bitmap sized = (Bitmap) fetch("/a.png", 100, false, false);
        assertEquals(200, sized.getWidth());
        // The same URL and height return the same Bitmap instance from the cache.
        assertSame(sized, fetch("/a.png", 100, false, false));
        assertEquals(200, ((Bitmap) fetch("/a.png", 0, true, false)).getWidth());
        // justBuffer returns the raw PNG bytes unchanged.
        assertArrayEquals(png, (byte[]) fetch("/a.png", 0, false, true));
        // A path the server does not serve ends in onFailed.
        assertEquals("failed", fetch("/none.png", 0, false, false));
    }

    @Test
    public void codeOnlyWhenReadyAndNotEncryptedAndFonts() {
        FetchInterceptor fi = new FetchInterceptor(app);
        CodeRequest page = new CodeRequest("widget://index.html");
        AppState.setPermitted(false);
        UZCoreEnv.get().setReady(false);
        // While the core is not ready, no code is intercepted.
        assertNull(fi.shouldInterceptCode(page));
        UZCoreEnv.get().setReady(true);
        assertTrue(fi.shouldInterceptCode(page).getCode().contains("<h1>Sample</h1>"));
        // A query string and fragment do not stop index.html being served.
        assertTrue(fi.shouldInterceptCode(new CodeRequest("widget://index.html?x=1#top")).getCode().contains("<h1>"));
        fi.setDecryptEnabled(true);
        // With decryption on, the page is no longer served, but config.xml still is.
        assertNull(fi.shouldInterceptCode(page));
        assertTrue(fi.shouldInterceptCode(new CodeRequest("widget://config.xml")).getCode().contains("<widget"));
        assertEquals("[NotoSansLydian-Regular]", fi.extFont().keySet().toString());
    }

    private String save(String url) throws Exception {
        int size = got.size() + 1;
        // Empty module arguments; only getContext and success are overridden, and success records
        // the result JSON as text.
        new DownloadTask(url, "image", new UZModuleContext("{}", null) {
            public Context getContext() { return app; }
            public void success(JSONObject ret, boolean delete) { got.add(ret.toString()); }
        }).start();
        return (String) next(size);
    }

    @Test
    public void taskSavesIntoCameraStorage() throws Exception {
        String dir = UZUtility.getCameraStoragePath("image");
        http.serve("/pic.bin", 200, "image/png", new byte[3000]);
        assertEquals("{\"status\":true,\"msg\":\"OK\"}", save(http.url("/pic.bin")));
        // Served as pic.bin with type image/png, it is saved as pic.png of 3000 bytes.
        assertEquals(3000, new File(dir + "pic.png").length());
        // A local file path is copied into the same directory under its own name.
        save(file("n.txt", new byte[10]));
        assertEquals(10, new File(dir + "n.txt").length());
        http.serve("/p.jpg", 200, null, new byte[5]);
        // With no content type, the name keeps .jpg.
        save(http.url("/p.jpg"));
        List<Intent> scans = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the saved file's path.
        assertEquals(dir + "p.jpg", scans.get(scans.size() - 1).getData().getPath());
        // A missing local file and an HTTP 404 both report status false, with a message.
        assertEquals("{\"status\":false,\"msg\":\"file not found\"}", save("/no/such.txt"));
        assertEquals("{\"status\":false,\"msg\":\"404 Not Found\"}", save(http.url("/gone.jpg")));

        // a name already in the album is not resumed; the partial file of the same name is
        byte[] b = "bbbbbbbbbbbbbbbbbbbb".getBytes();
        // The first download takes the name image.jpg, so /b's file meets an existing file of the
        // same name.
        http.serve("/a/image.jpg", 200, "image/jpeg", new byte[10]);
        http.server.createContext("/b/image.jpg", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Removing non-digits reads "bytes=5-" as 5, so the handler answers 206 with the
            // remaining 15 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
            ex.getResponseBody().write(b, from, b.length - from);
            ex.close();
        });
        save(http.url("/a/image.jpg"));
        Files.write(new File(dir + "image.jpg.part").toPath(), Arrays.copyOf(b, 5));
        // Five bytes from the .part file plus 15 resumed bytes give all 20, and the message is the
        // 206 status text.
        assertEquals("{\"status\":true,\"msg\":\"Partial Content\"}", save(http.url("/b/image.jpg")));
        assertArrayEquals(b, Files.readAllBytes(new File(dir + "image.jpg").toPath()));
    }

    private DownloadDialog show(Activity activity, String path, String mimeType) {
        // The callback records what the dialog hands back when it finishes, fails or is cancelled.
        DownloadDialog dialog = new DownloadDialog(activity, null);
        dialog.setUrl(http.url(path));
        dialog.setMimeType(mimeType);
        dialog.setCallback(v -> got.add(v));
        dialog.show();
        return dialog;
    }

    @Test
    public void dialogDownloadsOpensFailsAndCancels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        http.serve("/doc.pdf", 200, "application/pdf", new byte[100000]);
        // The window's WebView has a download listener; starting a download through it opens a
        // DownloadDialog.
        FrameContainer window = new FrameContainer(activity, WidgetConfig.fromAssets(activity), "main");
        shadowOf((WebView) window.getFrame().getChildAt(0)).getDownloadListener()
                .onDownloadStart(http.url("/doc.pdf"), "", "", "application/pdf", 100000);
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        dialog.setCallback(v -> got.add(v));
        // When the download completes, progress is 100, the file is opened with ACTION_VIEW and
        // the server's type, and it is saved in the download directory.
        next(1);
        assertEquals(100, dialog.getProgress());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " " + open.getType());
        assertEquals(100000, new File(UZUtility.getExternaDownloadDir() + "doc.pdf").length());
        // A MIME type set on the dialog replaces the server's application/pdf in the view intent.
        show(activity, "/doc.pdf", "text/plain");
        next(2);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
        // An unserved path ends in the failure toast.
        show(activity, "/missing", null);
        next(3);
        assertEquals(CoreUtils.DOWNLOAD_FAILED, ShadowToast.getTextOfLatestToast());

        CountDownLatch release = new CountDownLatch(1);
        // Sends 10000 of the promised 100000 bytes, then blocks until release, so the download is
        // still running when the button is pressed.
        http.server.createContext("/slow.bin", ex -> {
            ex.sendResponseHeaders(200, 100000);
            ex.getResponseBody().write(new byte[10000]);
            ex.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[90000]);
            } catch (Exception ignore) {
            }
            ex.close();
        });
        DownloadDialog slow = show(activity, "/slow.bin", null);
        LocalHttp.until(() -> slow.getProgress() > 0);
        // The positive button cancels: the callback fires and the dialog closes.
        slow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(4);
        assertFalse(slow.isShowing());
        // Once the rest of the body arrives, no further callback comes and nothing is opened, and
        // the .part file stays short of the full length.
        release.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, got.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new File(UZUtility.getExternaDownloadDir() + "slow.bin.part").length() < 100000);
    }
}
