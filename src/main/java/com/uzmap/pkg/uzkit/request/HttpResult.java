/*
 * Copies a Response's status, content type, save path and message into the request package's
 * result type.
 */
package com.uzmap.pkg.uzkit.request;

import com.uzmap.pkg.uzkit.fineHttp.Response;

public class HttpResult extends Response {

    public HttpResult(Response response) {
        super(response.statusCode, response.contentType, response.savePath, response.getDes());
    }
}
