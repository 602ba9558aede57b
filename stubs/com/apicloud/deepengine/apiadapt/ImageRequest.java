/*
 * Stand-in for the rendering engine's adapter package: an image the engine wants, with the size
 * it asks for (0 when it names none).
 */
package com.apicloud.deepengine.apiadapt;

public class ImageRequest {

    private final String url;
    public boolean thumbnail;
    public int width;
    public int height;
    /** The raw bytes are wanted, not a decoded bitmap. */
    public boolean justBuffer;

    public ImageRequest(String url) {
        this.url = url;
    }

    public boolean hasSizeOption() {
        return width > 0 || height > 0;
    }

    @Override
    public String toString() {
        return url;
    }
}
