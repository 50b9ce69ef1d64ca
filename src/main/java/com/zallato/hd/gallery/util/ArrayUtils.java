/*
 * True for a null or zero-length object array, so callers can skip a separate null check.
 */
package com.zallato.hd.gallery.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
