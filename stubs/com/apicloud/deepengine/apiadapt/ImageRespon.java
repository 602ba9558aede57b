/*
 * Stand-in for the rendering engine's adapter package: where the app delivers an image that the
 * engine asked for. The engine implements it.
 */
package com.apicloud.deepengine.apiadapt;

import android.graphics.Bitmap;

public interface ImageRespon {

    void onSuccess(Bitmap bitmap);

    void onSuccess(byte[] data);

    void onFailed();

    void onFailed(String reason);
}
