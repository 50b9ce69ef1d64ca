/*
 * Carries a push message type and its custom_content, and defines its own Java serialization for
 * the pair.
 */
package com.zallato.hd.gallery.entity.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The MSG_ constants are known values of type; custom_content stays an untyped JsonObject, which
 * is serialized as its JSON text.
 */
public class NetPushMessage implements Serializable {
  public static final int MSG_POST_MOMENT = 1001;
  public static final int MSG_DISABLE_MOMENT = 1002;
  public static final int MSG_USER_DEVICE_APPLY = 1007;
  public static final int MSG_USER_DEVICE_BINDING = 1013;

  public static final int MSG_UPDATE_MOMENT = 1018;

  public int type;
  public JsonObject custom_content;

  /**
   * Writes type first and then the JSON text or null, so readObject must read in the same order:
   * an int, then one object.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(type);
    out.writeObject(custom_content == null ? null : custom_content.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    type = in.readInt();
    String content = (String) in.readObject();
    // A null written value comes back as null; any other text was produced from a JsonObject, so
    // it parses back to an object.
    custom_content = content == null ? null : JsonParser.parseString(content).getAsJsonObject();
  }

  @Override
  public String toString() {
    return "PushMessage{" + "type=" + type + ", custom_content='" + custom_content + '\'' + '}';
  }
}
