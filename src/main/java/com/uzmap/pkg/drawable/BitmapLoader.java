package com.uzmap.pkg.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.InputStream;

/**
 * Decodes images from any url that UZUtility.guessInputStream opens; null when it fails.
 */
public final class BitmapLoader {
    private static final BitmapLoader instance = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return instance;
    }

    public Bitmap load(String url) {
        return decode(url, null);
    }

    /**
     * Decodes at a power-of-two sample size so the bitmap fits maxWidth x maxHeight.
     */
    public Bitmap loadSampled(String url, int maxHeight, int maxWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(url, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((maxWidth > 0 && opts.outWidth / sample > maxWidth)
                || (maxHeight > 0 && opts.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return decode(url, opts);
    }

    private Bitmap decode(String url, BitmapFactory.Options opts) {
        InputStream in = null;
        try {
            in = UZUtility.guessInputStream(url);
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
