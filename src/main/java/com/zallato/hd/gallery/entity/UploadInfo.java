/*
 * Pairs a file path with a media type code for upload, and toString prints both.
 */
package com.zallato.hd.gallery.entity;

public class UploadInfo {

    /**
     * Codes for mUploadMediaType. The constructor stores whatever int it is given, so
     * MEDIA_TYPE_UNKNOWN (-1) and other values outside 0 to 5 are not rejected.
     */
    public static final int MEDIA_TYPE_PHOTO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_HEAD = 3;
    public static final int MEDIA_TYPE_AUDIO_COMMENT = 4;
    public static final int MEDIA_TYPE_VIDEO_THUMBNAIL = 5;

    public static final int MEDIA_TYPE_UNKNOWN = -1;

    public int mUploadMediaType;
    public String mFilePath;

    public UploadInfo(String filePath, int mediaType) {
        this.mFilePath = filePath;
        this.mUploadMediaType = mediaType;
    }

    @Override
    public String toString() {
        return "UploadInfo{" + "mUploadMediaType=" + mUploadMediaType + "mFilePath=" + mFilePath + "}";
    }
}
