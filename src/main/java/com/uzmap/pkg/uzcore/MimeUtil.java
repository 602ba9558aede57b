package com.uzmap.pkg.uzcore;

import android.webkit.MimeTypeMap;

public final class MimeUtil {

    /**
     * The file extension of a content type; parameters such as "; charset=" are dropped.
     */
    public static String extensionForMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int semi = mimeType.indexOf(';');
        // Example: "Text/HTML; charset=utf-8" becomes text/html, which gives html; an unknown type
        // gives null.
        String type = (semi >= 0 ? mimeType.substring(0, semi) : mimeType).trim().toLowerCase();
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }
}
