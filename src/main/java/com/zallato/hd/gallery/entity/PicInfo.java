/*
 * Describes one picture for a content-provider table. The public constants name the columns, MIME
 * types, URI and default sort, and the instance fields mirror a row. getContentValues turns an
 * instance into the values written to the table, and getFromCursor builds one back from a queried
 * row. Both use the same column constants but not the same set of fields. The long constructor
 * also fills thumbnail, creation and moment text fields that neither conversion touches.
 */
package com.zallato.hd.gallery.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

public class PicInfo implements Serializable {
    /**
     * MIME types for a single pic row and for a pic list, following the vnd.android.cursor
     * item/dir convention.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.pic";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.pic";

    /**
     * Column names shared by getContentValues and getFromCursor. ID is only read, never put, so
     * the table assigns it.
     */
    public static final String ID = "_id";
    public static final String PATH = "path";
    public static final String USERNAME = "username";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PIC_SRC = "pic_src";
    public static final String UPLOADER = "uploader";
    public static final String MEDIA_ID = "media_id";
    public static final String MEDIA_TYPE = "media_type";
    public static final String MEDIA_STATUS = "media_status";
    public static final String TYPE = "type";
    public static final String STAMP = "stamp";
    public static final String UPLOAD_STATE = "upload_state";

    public static final int TYPE_C = 1;
    public static final int TYPE_P = 2;

    /**
     * uploadState is an int field that defaults to 0, so a PicInfo that never had setUploadState
     * called reads as UPLOAD_STATE_SUCC.
     */
    public static final int UPLOAD_STATE_SUCC = 0;
    public static final int UPLOAD_STATE_FAIL = 1;

    public static final Uri CONTENT_URI_PIC = Uri.parse("content:///pics");

    /**
     * Sorts by the stamp column, largest first.
     */
    public static final String DEFAULT_SORT_ORDER = "stamp DESC";

    private int id;
    private String path;
    private String pic_src;
    private String pic_thumb;
    private String pic_small_thumb;
    private String uploader;
    private int type;
    private String stamp;
    private int uploadState;

    private String username;
    private String display_name;
    private int media_id;
    private int media_type;
    private int media_status;
    private long created;
    private String moment_desc;

    /**
     * Empty instance for getFromCursor to fill through setters.
     */
    public PicInfo() { }

    /**
     * Sets only the path, source, uploader, type and stamp. User, media and thumbnail fields stay
     * null or 0, and uploadState stays 0.
     */
    public PicInfo(String path, String picSrc, String uploader, int type, String stamp) {
        this.path = path;
        this.pic_src = picSrc;
        this.uploader = uploader;
        this.type = type;
        this.stamp = stamp;
    }

    /**
     * Leaves path unset. created is multiplied by 1000 before it is stored, e.g. 1500 becomes
     * 1500000, while setCreated stores its argument unchanged, so the two ways of setting it
     * differ in scale.
     */
    public PicInfo(String pic_src, String pic_thumb, String pic_small_thumb,
                   String uploader, int type, String stamp,
                   String username, String display_name, int media_id,
                   int media_type, int media_status, long created, String moment_desc) {
        this.pic_src = pic_src;
        this.pic_thumb = pic_thumb;
        this.pic_small_thumb = pic_small_thumb;
        this.uploader = uploader;
        this.type = type;
        this.stamp = stamp;

        this.username = username;
        this.display_name = display_name;
        this.media_id = media_id;
        this.media_type = media_type;
        this.media_status = media_status;
        this.created = created * 1000;
        this.moment_desc = moment_desc;
    }

    /**
     * Writes path, user, source, uploader, the three media fields, type, stamp and upload state.
     * id, both thumbnails, created and moment_desc are left out, so they do not survive a round
     * trip through the table. Null strings are put as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(PATH, path);
        values.put(USERNAME, username);
        values.put(DISPLAY_NAME, display_name);
        values.put(PIC_SRC, pic_src);
        values.put(UPLOADER, uploader);

        values.put(MEDIA_ID, media_id);
        values.put(MEDIA_TYPE, media_type);
        values.put(MEDIA_STATUS, media_status);

        values.put(TYPE, type);
        values.put(STAMP, stamp);
        values.put(UPLOAD_STATE, uploadState);
        return values;
    }

    /**
     * Expects the cursor to be positioned on a row whose projection includes every column read
     * here, each looked up by name. Thumbnails, created and moment_desc are not read and stay at
     * their defaults.
     */
    public static PicInfo getFromCursor(Cursor cursor) {
        PicInfo picInfo = new PicInfo();

        picInfo.setId(cursor.getInt(cursor.getColumnIndex(ID)));
        picInfo.setUsername(cursor.getString(cursor.getColumnIndex(USERNAME)));
        picInfo.setDisplay_name(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
        picInfo.setPath(cursor.getString(cursor.getColumnIndex(PATH)));
        picInfo.setPic_src(cursor.getString(cursor.getColumnIndex(PIC_SRC)));
        picInfo.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
        picInfo.setUploader(cursor.getString(cursor.getColumnIndex(UPLOADER)));

        picInfo.setMedia_id(cursor.getInt(cursor.getColumnIndex(MEDIA_ID)));
        picInfo.setMedia_type(cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE)));
        picInfo.setMedia_status(cursor.getInt(cursor.getColumnIndex(MEDIA_STATUS)));

        picInfo.setStamp(cursor.getString(cursor.getColumnIndex(STAMP)));
        picInfo.setUploadState(cursor.getInt(cursor.getColumnIndex(UPLOAD_STATE)));
        return picInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPic_src() {
        return pic_src;
    }

    public void setPic_src(String pic_src) {
        this.pic_src = pic_src;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Falls back to username when display_name is null or empty, so callers get a name whenever
     * either one is set. setDisplay_name still stores the raw value.
     */
    public String getDisplay_name() {
        return TextUtils.isEmpty(display_name) ? getUsername() : display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public int getMedia_id() {
        return media_id;
    }

    public void setMedia_id(int media_id) {
        this.media_id = media_id;
    }

    public int getMedia_type() {
        return media_type;
    }

    public void setMedia_type(int media_type) {
        this.media_type = media_type;
    }

    public int getMedia_status() {
        return media_status;
    }

    public void setMedia_status(int media_status) {
        this.media_status = media_status;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getMoment_desc() {
        return moment_desc;
    }

    public void setMoment_desc(String moment_desc) {
        this.moment_desc = moment_desc;
    }

    public String getPic_small_thumb() {
        return pic_small_thumb;
    }

    public void setPic_small_thumb(String pic_small_thumb) {
        this.pic_small_thumb = pic_small_thumb;
    }

    public String getPic_thumb() {
        return pic_thumb;
    }

    public void setPic_thumb(String pic_thumb) {
        this.pic_thumb = pic_thumb;
    }
}
