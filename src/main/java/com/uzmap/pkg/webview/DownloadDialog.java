/*
 * Shows a horizontal progress dialog that downloads one URL through UZHttpClient each time it is
 * shown. Progress callbacks are posted to a Handler that updates the bar. On success the dialog
 * opens the saved file with an ACTION_VIEW intent, and on failure it shows a toast. The stored
 * callback receives null on cancel, on success and on failure. setUrl must be called before show,
 * because show starts the download at once.
 */
package com.uzmap.pkg.webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.ValueCallback;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.external.ToastUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.fineHttp.ProgressListener;
import com.uzmap.pkg.uzkit.fineHttp.RequestParam;
import com.uzmap.pkg.uzkit.fineHttp.Response;
import com.uzmap.pkg.uzkit.fineHttp.UZHttpClient;

import java.io.File;

import org.json.JSONObject;

public class DownloadDialog extends ProgressDialog implements ProgressListener {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so
     * progress updates run there.
     */
    private Handler handler = new Handler();
    private String url;
    private RequestParam request;
    private ValueCallback<Object> callback;
    private String mimeType;

    public DownloadDialog(Context context, Object e) {
        super(context);
        setupDialog();
    }

    private void setupDialog() {
        setTitle(CoreUtils.DOWNLOAD_TITLE);
        setProgress(0);
        // Back presses and outside touches cannot close the dialog, so the positive button,
        // labelled as cancel, is how the user stops the download.
        setCancelable(false);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
        setButton(DialogInterface.BUTTON_POSITIVE, CoreUtils.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDownload();
            }
        });
    }

    private void openFile(String path, String contentType) {
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        if (!path.contains("file://")) {
            path = "file://" + path;
        }
        Uri uri = Uri.parse(path);
        // Falls back to Uri.fromFile only when parsing produced no scheme.
        openFile.setDataAndType(uri.getScheme() == null ? Uri.fromFile(new File(path)) : uri, contentType);
        openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(openFile);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(CoreUtils.OPEN_FAILED);
        }
    }

    private void startDownload() {
        // Fails fast when setUrl was not called or got an empty string.
        if (StringUtil.isEmpty(url)) {
            throw new RuntimeException("download url is null");
        }
        request = new RequestParam();
        request.setUrl(url);
        request.setMethod(5);
        request.setDefaultSavePath(UZUtility.getExternaDownloadDir());
        // Progress reporting must be on, or onProgress never delivers the "percent" values that
        // drive the bar.
        request.setWillReportProgress(true);
        request.setCacheable(false);
        UZHttpClient.get().execute(request, this);
    }

    /**
     * Stops the transfer by the request's tag, closes the dialog and reports null, matching the
     * failure path.
     */
    private void cancelDownload() {
        UZHttpClient.get().cancelDownload(request.getTag());
        dismiss();
        invokeCallback();
    }

    private void invokeCallback() {
        if (this.callback != null) {
            this.callback.onReceiveValue(null);
        }
    }

    @Override
    public void show() {
        super.show();
        startDownload();
    }

    public void setCallback(ValueCallback<Object> callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void onProgress(final int state, final JSONObject result) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // state 0: in progress, 1: finished, 2: failed
                if (state == 0) {
                    // The percent text is truncated to an int against a max of 100, e.g. "42.7"
                    // gives 42.
                    float progress = Float.parseFloat(result.optString("percent"));
                    setProgress((int) progress);
                } else if (1 == state) {
                    dismiss();
                    String savePath = result.optString("savePath");
                    // A MIME type given through setMimeType takes priority over the server's
                    // contentType.
                    String contentType = mimeType != null ? mimeType : result.optString("contentType");
                    openFile(savePath, contentType);
                    invokeCallback();
                } else if (2 == state) {
                    dismiss();
                    ToastUtil.show(CoreUtils.DOWNLOAD_FAILED);
                    invokeCallback();
                }
            }
        };
        // All three states go through the handler, so dismiss, the toast and the file opening run
        // on the dialog's thread and not the caller's.
        handler.post(task);
    }

    @Override
    public void onResult(Response result) {
    }
}
