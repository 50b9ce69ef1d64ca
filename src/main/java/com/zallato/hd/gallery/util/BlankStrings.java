/*
 * Blank test for strings; trim strips every character up to the space, so tabs and newlines also
 * count as blank.
 */
package com.zallato.hd.gallery.util;

public final class BlankStrings {
    private BlankStrings() {
    }

    /** True for null, empty, or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
