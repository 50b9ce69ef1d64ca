/*
 * Serializable bind notice holding a confirmation URL, creation text and nested user and device
 * records.
 */
package com.zallato.hd.remote.service.message;

import android.text.TextUtils;

import java.io.Serializable;

public class BindMessage implements Serializable {
    public String confirm_url;
    public String created;
    public User user;
    public Device device;

    /**
     * Returns display_name, or username when display_name is null or empty; user must not be null.
     */
    public String displayName() {
        return TextUtils.isEmpty(user.display_name) ? user.username : user.display_name;
    }

    public static class User implements Serializable {
        public String username;
        public String display_name;
        public String avatar;
    }

    public static class Device implements Serializable {
        public String sn;
        public String imei;
    }
}
