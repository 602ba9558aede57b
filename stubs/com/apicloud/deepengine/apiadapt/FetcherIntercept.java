/*
 * Stand-in for the rendering engine's adapter package: the hook through which the engine asks
 * the app for images and code. Only the members that the app's code calls or implements.
 */
package com.apicloud.deepengine.apiadapt;

public interface FetcherIntercept {

    void requestImage(ImageRequest request, ImageRespon respon);

    /**
     * Null lets the engine load the code itself.
     */
    CodeRespon shouldInterceptCode(CodeRequest request);
}
