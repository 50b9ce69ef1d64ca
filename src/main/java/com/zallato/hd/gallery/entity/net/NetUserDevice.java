/*
 * Groups an Author user, a Device and a Group circle, and prints all three in toString.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Device;
import com.zallato.hd.gallery.entity.Group;

public class NetUserDevice {
  public Author user;
  public Device device;
  public Group circle;

  @Override public String toString() {
    return "NetUserDevice{" +
        "user=" + user +
        ", device=" + device +
        ", circle=" + circle +
        '}';
  }
}
