package com.uzmap.pkg.uzkit.request;

import com.uzmap.pkg.uzkit.fineHttp.RequestParam;

import java.util.ArrayList;
import java.util.List;

/**
 * A download for APICloudHttpClient; its callbacks hear the result.
 */
public class HttpDownload extends RequestParam {

    /**
     * Read on the download thread; add callbacks before passing this to download.
     */
    final List<RequestCallback> callbacks = new ArrayList<RequestCallback>();

    public HttpDownload(String url) {
        setUrl(url);
    }

    /**
     * A partial file at the save path is continued where the server supports ranges.
     */
    public void setAllowResume(boolean allow) {
        allowResume = allow;
    }

    public void setSavePath(String path) {
        // With no save path the file name is guessed into the default save path, and no resume is
        // possible.
        savePath = path;
    }

    public void addCallback(RequestCallback callback) {
        callbacks.add(callback);
    }
}
