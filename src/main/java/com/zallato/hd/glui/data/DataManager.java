/*
 * Maps a bitmask of media kinds to the path of its top set: 1 gives "/local/image", 2 gives
 * "/local/video", and 3, 0 or any other value gives "/local/all".
 */
package com.zallato.hd.glui.data;

/** Names the sets of media by path. */
public class DataManager {
    public static final int INCLUDE_IMAGE = 1;
    public static final int INCLUDE_VIDEO = 2;

    /** The path of the top set of the given kinds (image, video or both bits). */
    public String getTopSetPath(int typeBits) {
        switch (typeBits) {
            case INCLUDE_IMAGE:
                return "/local/image";
            case INCLUDE_VIDEO:
                return "/local/video";
            default:
                return "/local/all";
        }
    }
}
