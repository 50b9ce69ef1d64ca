/*
 * Carries one batch of uploads as a public, mutable list of UploadInfo entries, an int type code
 * and a string. Three int constants name the photo, video and audio-comment upload types.
 */
package com.zallato.hd.gallery.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传信息
 */

public class UploadMomentInfo {

    /**
     * 上传图片
     */
    public static final int UPLOAD_MOMENT_TYPE_PHOTO = 1;
    /**
     * 上传视频
     */
    public static final int UPLOAD_MOMENT_TYPE_VIDEO = 2;
    /**
     * 上传语音评论
     */
    public static final int UPLOAD_COMMENT_TYPE_AUDIO = 3;

    /**
     * Created empty with the object, so callers can add entries at once without a null check.
     */
    public List<UploadInfo> mUploadInfoList = new ArrayList<>();

    public int mUploadMomentType;
    public String mLastBodyStr;

    @Override
    public String toString() {
        return "UploadMomentInfo{" +
                "mUploadInfoList=" + mUploadInfoList +
                ", mUploadMomentType=" + mUploadMomentType +
                ", mLastBodyStr='" + mLastBodyStr + '\'' +
                '}';
    }
}
