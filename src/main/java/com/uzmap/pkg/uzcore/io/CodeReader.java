package com.uzmap.pkg.uzcore.io;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.InputStream;

public final class CodeReader {

    /**
     * The code file's bytes; null while the runtime is not ready, for an encrypted file (this
     * build holds no decoder for it) and when the file can't be read. The file's path is the url
     * without its query and fragment.
     */
    public static byte[] read(String url, boolean aes, boolean notReady) {
        if (notReady || aes) {
            return null;
        }
        // "a.js?v=2#top" reads "a.js": split with limit 2 keeps what precedes the first ? or #.
        // The stream closes even when reading fails.
        try (InputStream in = UZUtility.guessInputStream(url.split("[?#]", 2)[0])) {
            return AssetCache.readStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
