package com.uzmap.pkg.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.LocalHttp;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    private final AtomicInteger calls = new AtomicInteger();
    private final LocalHttp http = new LocalHttp();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    {
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private DownloadDialog show(String path, String mimeType) {
        DownloadDialog dialog = new DownloadDialog(activity, null);
        dialog.setUrl(http.url(path));
        dialog.setMimeType(mimeType);
        dialog.setCallback(v -> calls.incrementAndGet());
        dialog.show();
        return dialog;
    }

    @Test
    public void downloadsShowsProgressAndOpensTheFile() throws Exception {
        http.serve("/doc.pdf", 200, "application/pdf", new byte[100000]);
        DownloadDialog dialog = show("/doc.pdf", null);
        LocalHttp.until(() -> calls.get() == 1);
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " " + open.getType());
        assertEquals(100000, new File(UZUtility.getExternaDownloadDir() + "doc.pdf").length());
        show("/doc.pdf", "text/plain");
        LocalHttp.until(() -> calls.get() == 2);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void failureToastsAndCancelStops() throws Exception {
        show("/missing", null);
        LocalHttp.until(() -> calls.get() == 1);
        assertEquals(CoreUtils.DOWNLOAD_FAILED, ShadowToast.getTextOfLatestToast());
        CountDownLatch release = new CountDownLatch(1);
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
        DownloadDialog dialog = show("/slow.bin", null);
        LocalHttp.until(() -> dialog.getProgress() > 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, calls.get());
        release.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new File(UZUtility.getExternaDownloadDir() + "slow.bin").length() < 100000);
    }
}
