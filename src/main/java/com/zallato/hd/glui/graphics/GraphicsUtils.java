/*
 * Turns an image's EXIF orientation tag into the clockwise rotation that shows the image upright.
 */
package com.zallato.hd.glui.graphics;

import android.media.ExifInterface;

import com.zallato.hd.glui.exif.ExifData;

public final class GraphicsUtils {
    private GraphicsUtils() {
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the image upright.
     */
    public static int getOrientation(ExifData exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // A missing tag reads as ORIENTATION_NORMAL; that value and the flip and transpose
            // values all give 0.
            default:
                return 0;
        }
    }
}
