/*
 * Serializable bundle describing one received media transfer. It holds the business token and
 * slug, the main player's identity fields, and the chunked-upload transfer data (cookie, path, key
 * bytes, transfer type and extra bytes). It also holds the media type and snapshot, plus keys for
 * the photo, video and video snapshot. There is no logic beyond toString.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;
import java.util.Arrays;

public class ReceiveMediaInfo implements Serializable {

    /**
     * Media type codes for media_type. They start at 1, unlike the 0-based codes in UploadInfo.
     */
    public static final int UPLOAD_TYPE_PHOTO = 1;
    public static final int UPLOAD_TYPE_VIDEO = 2;
    public static final int UPLOAD_TYPE_VIDEO_SNAPSHOT = 3;

    public String token; // 业务token
    public String slug;

    public boolean mCompressed;

    public int binder_type; // 主玩家身份类型
    public long tinyid; // 主玩家tinyid
    public long uin; // 主玩家QQ号
    public String nick_name; // 主玩家昵称
    public int binder_gender; // 主玩家性别
    public String head_url; // 主玩家头像地址
    public long transfer_cookie;
    public String file_path; // 分片上传文件路径

    public byte[] file_key;

    public int transfer_type;

    public byte[] buffer_extra;

    public String business_name; // 业务名称

    public int media_type; // UPLOAD_TYPE_PHOTO, UPLOAD_TYPE_VIDEO, UPLOAD_TYPE_VIDEO_SNAPSHOT

    public String snapshot; // 视频快照

    public String photo_key;
    public String video_key;
    public String video_snap_key;

    /**
     * Byte arrays print as their element lists via Arrays.toString, and a null array prints as
     * null.
     */
    @Override
    public String toString() {
        return "ReceiveMediaInfo{" +
                "slug='" + slug + '\'' +
                ", mCompressed=" + mCompressed +
                ", binder_type=" + binder_type +
                ", tinyid=" + tinyid +
                ", uin=" + uin +
                ", nick_name='" + nick_name + '\'' +
                ", binder_gender=" + binder_gender +
                ", head_url='" + head_url + '\'' +
                ", transfer_cookie=" + transfer_cookie +
                ", file_path='" + file_path + '\'' +
                ", file_key=" + Arrays.toString(file_key) +
                ", transfer_type=" + transfer_type +
                ", buffer_extra=" + Arrays.toString(buffer_extra) +
                ", business_name='" + business_name + '\'' +
                ", media_type=" + media_type +
                ", snapshot='" + snapshot + '\'' +
                ", token='" + token + '\'' +
                ", photo_key='" + photo_key + '\'' +
                ", video_key='" + video_key + '\'' +
                ", video_snap_key='" + video_snap_key + '\'' +
                '}';
    }
}
