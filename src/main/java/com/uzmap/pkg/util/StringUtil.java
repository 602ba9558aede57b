/*
 * String helpers: emptiness and equality checks that accept null, Base64 of UTF-8 text, and
 * checking and parsing of hex colour strings.
 */
package com.uzmap.pkg.util;

import android.graphics.Color;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public final class StringUtil {

    /**
     * Exactly 3, 6 or 8 hex digits must follow the '#', so a four-digit value such as "#f0a8" does
     * not match.
     */
    private static final Pattern COLOR = Pattern.compile("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Base64 of the UTF-8 bytes, on one line.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public static boolean isColor(String value) {
        // Surrounding spaces are trimmed before matching, as parseColor trims before parsing.
        return value != null && COLOR.matcher(value.trim()).matches();
    }

    /**
     * Reads #RGB, #RRGGBB and #AARRGGBB.
     */
    public static int parseColor(String value) {
        String v = value.trim();
        // A four-character value is #RGB, and each digit is doubled: "#f0a" becomes "#ff00aa",
        // which Color.parseColor accepts.
        if (v.length() == 4) {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                sb.append(v.charAt(i)).append(v.charAt(i));
            }
            v = sb.toString();
        }
        return Color.parseColor(v);
    }
}
