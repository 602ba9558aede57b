package com.uzmap.pkg.uzkit.fineHttp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A download for UZHttpClient: a GET of url into a file, named by the response in the default
 * save path unless a save path is given.
 */
public class RequestParam {

    /**
     * Shared by all requests, so each gets a distinct tag for the process; cancelDownload finds a
     * download by it.
     */
    private static final AtomicInteger TAGS = new AtomicInteger();

    /**
     * Example: the first request made is "request-1".
     */
    private final String tag = "request-" + TAGS.incrementAndGet();
    private String url;
    private int method;
    private String defaultSavePath;
    private boolean willReportProgress;
    /**
     * Passed to setUseCaches; on unless turned off.
     */
    private boolean cacheable = true;
    protected String savePath;
    /**
     * Set by subclasses such as HttpDownload; resuming needs a save path.
     */
    protected boolean allowResume;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The caller's request kind (5 is a download, the only kind the client runs).
     */
    public void setMethod(int method) {
        this.method = method;
    }

    public void setDefaultSavePath(String dir) {
        this.defaultSavePath = dir;
    }

    public String getDefaultSavePath() {
        return defaultSavePath;
    }

    public void setWillReportProgress(boolean report) {
        this.willReportProgress = report;
    }

    public boolean willReportProgress() {
        return willReportProgress;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getTag() {
        return tag;
    }
}
