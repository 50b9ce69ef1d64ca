/*
 * Holds a user's name fields and a Device array; toString prints the array contents.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Device;

import java.util.Arrays;

public class NetMyDevice {
  public String username;
  public String display_name;
  public Device[] devices;

  @Override public String toString() {
    return "NetMyDevice{" +
        "username='" + username + '\'' +
        ", display_name='" + display_name + '\'' +
        ", devices=" + Arrays.toString(devices) +
        '}';
  }
}
