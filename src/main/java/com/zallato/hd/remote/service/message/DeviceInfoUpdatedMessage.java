/*
 * Serializable user profile update whose displayName returns display_name, or username when
 * display_name is null or empty.
 */
package com.zallato.hd.remote.service.message;

import android.text.TextUtils;

import java.io.Serializable;

public class DeviceInfoUpdatedMessage implements Serializable {
    public String username;
    public String display_name;
    public String avatar;

    public String displayName() {
        return TextUtils.isEmpty(display_name) ? username : display_name;
    }
}
