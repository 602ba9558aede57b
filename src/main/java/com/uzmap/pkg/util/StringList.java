/*
 * A growable array of strings, appended with add and copied out with toArray.
 */
package com.uzmap.pkg.util;

/**
 * 简单的字符串列表。
 *
 */
public final class StringList {

    private String[] elements;
    private int size;

    public StringList(final int capacity) {
        super();
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        this.elements = new String[capacity];
    }

    private void ensureCapacity(final int required) {
        // Grows to twice the current length or to the required size, whichever is larger. From
        // capacity 0, successive adds give lengths 1, 2, 4 and 8.
        String[] newElements = new String[Math.max(this.elements.length << 1, required)];
        System.arraycopy(this.elements, 0, newElements, 0, this.size);
        this.elements = newElements;
    }

    public void add(final String s) {
        int newSize = this.size + 1;
        if (newSize > this.elements.length) {
            ensureCapacity(newSize);
        }
        this.elements[this.size] = s;
        this.size = newSize;
    }

    /**
     * Returns a new array of exactly size elements and never null; an empty list gives a
     * zero-length array.
     */
    public String[] toArray() {
        String[] s = new String[this.size];
        if (this.size > 0) {
            System.arraycopy(this.elements, 0, s, 0, this.size);
        }
        return s;
    }

}
