package com.uzmap.pkg.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.InputStream;

/**
 * Decodes images from any url that UZUtility.guessInputStream opens; null when it fails.
 */
public final class BitmapLoader {
    /**
     * One shared instance; the class has no fields, so every call stands alone.
     */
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
        // The first pass reads only the bounds; BitmapFactory then returns no bitmap and fills
        // outWidth and outHeight.
        opts.inJustDecodeBounds = true;
        decode(url, opts);
        // Bounds that are not positive mean the url did not open or decode, so the second pass is
        // skipped.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        // The url is opened again for the real decode, because the first stream has been read and
        // closed.
        return decode(url, sampled(opts, maxWidth, maxHeight));
    }

    /**
     * Options that decode at the power-of-two sample size at which an image of the given bounds
     * fits maxWidth x maxHeight (0: no limit).
     */
    public static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        // Example: a 4000x3000 image with a 1000x1000 limit tries 1, then 2, then 4 (1000x750), so
        // inSampleSize is 4.
        int sample = 1;
        while ((maxWidth > 0 && bounds.outWidth / sample > maxWidth)
                || (maxHeight > 0 && bounds.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return opts;
    }

    private Bitmap decode(String url, BitmapFactory.Options opts) {
        // Any exception while opening or decoding yields null; the stream is closed on both paths.
        try (InputStream in = UZUtility.guessInputStream(url)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            return null;
        }
    }
}
