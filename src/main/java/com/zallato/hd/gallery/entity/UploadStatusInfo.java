/*
 * Reports the state of one UploadInfo as one of four int status codes plus a double progress
 * value. It renders that progress either as a two-decimal percent string or as a truncated int.
 */
package com.zallato.hd.gallery.entity;

public class UploadStatusInfo {
    public static final int STATUS_OK = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_PREPARE = 3;

    public int uploadStatus;
    public double progress;
    public UploadInfo mUploadInfo;

    public UploadStatusInfo(int uploadStatus, UploadInfo uploadInfo) {
        // Starts progress at zero.
        this(uploadStatus, 0, uploadInfo);
    }

    public UploadStatusInfo(int uploadStatus, double progress, UploadInfo uploadInfo) {
        this.uploadStatus = uploadStatus;
        this.progress = progress;
        mUploadInfo = uploadInfo;
    }

    /**
     * Formats with two decimals and then appends a percent sign, e.g. 45.678 gives "45.68%"; the
     * decimal separator follows the default locale.
     */
    public String getProgressStr() {
        return String.format("%.2f", progress) + "%";
    }

    /**
     * The cast drops the fraction toward zero, so 45.678 returns 45 and 99.99 returns 99.
     */
    public int getProgress() {
        return (int) progress;
    }

    @Override
    public String toString() {
        return "UploadStatusInfo{" +
                "uploadStatus=" + uploadStatus +
                ", progress=" + progress +
                ", mUploadInfo=" + mUploadInfo +
                '}';
    }
}
