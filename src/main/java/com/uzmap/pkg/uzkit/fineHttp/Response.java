package com.uzmap.pkg.uzkit.fineHttp;

/**
 * The end of a download: the HTTP status (-1 when no response came), the content type, where the
 * file was saved and the status message or error.
 */
public class Response {

    public final int statusCode;
    public final String contentType;
    public final String savePath;
    private final String des;

    public Response(int statusCode, String contentType, String savePath, String des) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.savePath = savePath;
        this.des = des;
    }

    public boolean success() {
        // Only 2xx counts, so 206 for a resumed download succeeds and -1 for no response or a
        // cancel fails.
        return statusCode >= 200 && statusCode < 300;
    }

    public String getDes() {
        return des;
    }
}
