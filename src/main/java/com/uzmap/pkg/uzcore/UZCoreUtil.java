/*
 * Small runtime helpers: dip-to-pixel conversion at the current screen density, hiding the soft
 * keyboard, writing UTF-8 text to a file, checking that an intent has an activity to handle it,
 * and random numbers.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

public final class UZCoreUtil {

    /** The engine's version. */
    public static final String UZ_VERSION = "1.0.0";

    private static final Random RANDOM = new Random();

    public static int dipToPix(int dip) {
        // At density 3.0, 16 dip gives 48 pixels.
        return Math.round(dip * ScreenInfo.getInstance().density);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service or a null view makes this do nothing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean writeString(String path, String content, boolean append) {
        // Errors while opening, writing or closing are caught and reported as false; append adds
        // to the end instead of replacing the file.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getUzVersion() {
        return UZ_VERSION;
    }

    /**
     * True when an activity resolves the intent.
     */
    public static boolean appExist(Intent intent) {
        PackageManager pm = RuntimeContext.getInstance().getContext().getPackageManager();
        return intent.resolveActivity(pm) != null;
    }

    public static int random() {
        // The result runs from 0 to Integer.MAX_VALUE - 1, so it is never negative.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
