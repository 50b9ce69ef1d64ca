/*
 * Serializable envelope for an incoming push: an integer type code, a token, the raw message text
 * and an optional Gson JSON object of custom content. Callers compare the type with the constants
 * below to tell which kind of event arrived. toString gives a compact summary for logs.
 */
package com.zallato.hd.remote.service.message;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class PushMessage implements Serializable {
    /**
     * MSG_BEGIN is 1000, and the codes after it run one apart up to 1018; popup and app sync use
     * separate values in the 9000 range.
     */
    public static final int MSG_BEGIN                       = 1000;
    public static final int MSG_MOMENT_ADDED                = 1001;
    public static final int MSG_MOMENT_DELETED              = 1002;
    public static final int MSG_USER_CONTACT_APPLY          = 1003;
    public static final int MSG_USER_CONTACT_ACCEPT         = 1004;
    public static final int MSG_CIRCLE_MEMBER_APPLY         = 1005;
    public static final int MSG_CIRCLE_MEMBER_ACCEPT        = 1006;
    public static final int MSG_USER_DEVICE_APPLY           = 1007;
    public static final int MSG_USER_DEVICE_ACCEPT          = 1008;
    public static final int MSG_CIRCLE_DEVICE_MEMBER_APPLY  = 1009;
    public static final int MSG_CIRCLE_DEVICE_MEMBER_ACCEPT = 1010;
    public static final int MSG_DEVICE_REMOTE_ACTION_APPLY  = 1011;
    public static final int MSG_DEVICE_REMOTE_ACTION_ACCEPT = 1012;
    public static final int MSG_USER_DEVICE_BINDING         = 1013;
    public static final int MSG_USER_DEVICE_AC              = 1014;
    public static final int MSG_USER_DEVICE_UNBIND          = 1015;
    public static final int MSG_USER_DEVICE_INFO_UPDATED    = 1016;
    public static final int MSG_USER_UPDATED                = 1017;
    public static final int MSG_MOMENT_UPDATED              = 1018;
    public static final int MSG_POPUP_MESSAGE               = 9001;
    public static final int MSG_APP_SYNC                    = 9017;

    private int type;
    public  String token;
    public  String mOriginMessage;
    private JsonObject custom_content;

    public JsonObject getCustom_content() {
        return custom_content;
    }

    public void setCustom_content(JsonObject custom_content) {
        this.custom_content = custom_content;
    }

    @Override
    public String toString() {
        // Builds text such as {token:abc, type:1001, custom_content:{...}}. The custom_content
        // part is left out when it is null, and a null token prints as the word null.
        StringBuffer sb = new StringBuffer();
        sb.append("{token:"+token);
        sb.append(", type:"+type);
        if(null != custom_content){
            sb.append(", custom_content:"+custom_content);
        }
        sb.append("}");
        return sb.toString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
