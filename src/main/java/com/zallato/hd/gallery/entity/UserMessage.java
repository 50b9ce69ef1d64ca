/*
 * Models one user message row and converts it between a ContentValues map for writing and a Cursor
 * row for reading, using the same column-name constants in both directions. getContentValues
 * writes every column except the id, while getFromCursor reads all seven columns including the id
 * and logs the result. The getters and setters expose the fields, and getDisplay_name falls back
 * to the username.
 */
package com.zallato.hd.gallery.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zallato.hd.gallery.log.Logger;

/**
 * 用户消息
 */
public class UserMessage {

    /**
     * Column names shared by getContentValues and getFromCursor; renaming one changes both the key
     * that is written and the column that is read back.
     */
    public static final String ID = "_id";
    public static final String USERNAME = "username";
    public static final String GROUP_SLUG = "group_slug";
    public static final String DISPLAY_NAME = "display_name";
    public static final String GROUP_NAME = "group_name";
    public static final String OP = "op";
    public static final String STAMP = "stamp";

    public static final int TYPE_APPLY = 0;
    public static final int TYPE_ACCEPT = 1;

    public static final Uri CONTENT_URI_MESSAGE = Uri.parse("content:///messages");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.message";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.message";

    /**
     * Orders by the stamp column with the largest value first; stamp values are put as strings, so
     * they compare as text.
     */
    public static final String DEFAULT_SORT_ORDER = STAMP + " DESC";

    private static final String TAG = "UserMessage:";


    private int id;
    private String username;
    private String display_name;
    private String stamp;

    private int op;

    private String group_slug;
    private String group_name;

    /**
     * Leaves the id out, so this object never sets the row's key; null fields are put as null
     * values.
     */
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(USERNAME, username);
        initialValues.put(DISPLAY_NAME, display_name);
        initialValues.put(GROUP_NAME, group_name);
        initialValues.put(GROUP_SLUG, group_slug);
        initialValues.put(OP, op);
        initialValues.put(STAMP, stamp);
        return initialValues;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first. Each column is looked up by name, so the column order of the query does not matter.
     */
    public static UserMessage getFromCursor(Cursor cursor) {
        UserMessage message = new UserMessage();
        message.id = cursor.getInt(cursor.getColumnIndex(ID));
        message.username = cursor.getString(cursor.getColumnIndex(USERNAME));
        message.display_name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
        message.group_name = cursor.getString(cursor.getColumnIndex(GROUP_NAME));
        message.group_slug = cursor.getString(cursor.getColumnIndex(GROUP_SLUG));
        message.op = cursor.getInt(cursor.getColumnIndex(OP));
        message.stamp = cursor.getString(cursor.getColumnIndex(STAMP));
        // Logs every message read here under the DATA tag.
        Logger.log("DATA", TAG + message.toString());
        return message;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the username when display_name is null or empty, e.g. display_name "" and username
     * "u1" give "u1".
     */
    public String getDisplay_name() {
        return TextUtils.isEmpty(display_name) ? username : display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public String getGroup_slug() {
        return group_slug;
    }

    public void setGroup_slug(String group_slug) {
        this.group_slug = group_slug;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    @Override
    public String toString() {
        return "UserMessage{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", display_name='" + display_name + '\'' +
                ", group_slug='" + group_slug + '\'' +
                ", group_name='" + group_name + '\'' +
                ", op=" + op +
                ", stamp='" + stamp + '\'' +
                '}';
    }
}
