/*
 * Hears a finished download's result; APICloudHttpClient calls it on its pool thread.
 */
package com.uzmap.pkg.uzkit.request;

public interface RequestCallback {

    void onFinish(HttpResult response);
}
