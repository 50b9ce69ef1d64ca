/*
 * Holds an ExifInterface for one file once readExif succeeds; a failing read throws IOException.
 */
package com.zallato.hd.glui.exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF tags of one image file.
 */
public class ExifData {
    private ExifInterface exif;

    public void readExif(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        // Before a successful readExif, every read returns defaultValue.
        return exif == null ? defaultValue : exif.getAttributeInt(tag, defaultValue);
    }
}
