/*
 * Collects bytes appended in chunks and returns a copy trimmed to the appended length.
 */
package com.uzmap.pkg.common.util;

import java.util.Arrays;

/**
 * A growable byte buffer.
 */
public final class ByteArrayBuilder {

    private byte[] buffer;
    private int length;

    public ByteArrayBuilder(int capacity) {
        // A capacity below 16 is raised to 16.
        buffer = new byte[Math.max(capacity, 16)];
    }

    public void append(byte[] data, int offset, int count) {
        if (length + count > buffer.length) {
            // Grows to twice the size, or exactly to the needed size when doubling is too small:
            // 16 bytes holding 10, plus 40 more, gives 50.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length << 1, length + count));
        }
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }
}
