/*
 * Describes one video snapshot image by its source and pixel size; VideoMetadata copies the first
 * one into its stored snapshot columns.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

public class VideoSnapshot implements Serializable {
    public String src;
    public int width;
    public int height;

    @Override
    public String toString() {
        return "VideoSnapshot{" +
                "src=" + src +
                "width=" + width +
                "height=" + height +
                '}';
    }
}
