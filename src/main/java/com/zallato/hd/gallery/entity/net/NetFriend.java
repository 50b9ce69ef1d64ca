/*
 * Pairs a UserMessage user with a Group circle and prints both in toString.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Group;
import com.zallato.hd.gallery.entity.UserMessage;

public class NetFriend {
  public UserMessage user;
  public Group circle;

  @Override public String toString() {
    return "NetFriend{" +
        "user=" + user +
        ", circle=" + circle +
        '}';
  }
}
