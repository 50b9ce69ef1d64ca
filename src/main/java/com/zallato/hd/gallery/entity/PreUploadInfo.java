/*
 * Pairs an UploadInfo (file path and media type) with a token string. toString prints both, the
 * UploadInfo through its own toString.
 */
package com.zallato.hd.gallery.entity;

public class PreUploadInfo {
    public String token;
    public UploadInfo mUploadInfo;

    public PreUploadInfo(UploadInfo uploadInfo, String token) {
        this.mUploadInfo = uploadInfo;
        this.token = token;
    }

    @Override
    public String toString() {
        return "PreUploadInfo{" +
                "token='" + token + '\'' +
                ", mUploadInfo=" + mUploadInfo +
                '}';
    }
}
