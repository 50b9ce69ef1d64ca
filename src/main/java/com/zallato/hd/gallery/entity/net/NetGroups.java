/*
 * Wraps an array of Group circles and prints its contents in toString.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Group;

import java.util.Arrays;

public class NetGroups {
  public Group[] circles;

  @Override public String toString() {
    return "NetGroups{" +
        "circles=" + Arrays.toString(circles) +
        '}';
  }
}
