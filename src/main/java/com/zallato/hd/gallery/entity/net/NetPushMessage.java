package com.zallato.hd.gallery.entity.net;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * The MSG_ constants are known values of type; custom_content stays an untyped JsonObject.
 */
public class NetPushMessage implements Serializable {
  public static final int MSG_POST_MOMENT = 1001;
  public static final int MSG_DISABLE_MOMENT = 1002;
  public static final int MSG_USER_DEVICE_APPLY = 1007;
  public static final int MSG_USER_DEVICE_BINDING = 1013;

  public static final int MSG_UPDATE_MOMENT = 1018;

  public int type;
  public JsonObject custom_content;

  @Override
  public String toString() {
    return "PushMessage{" + "type=" + type + ", custom_content='" + custom_content + '\'' + '}';
  }
}
