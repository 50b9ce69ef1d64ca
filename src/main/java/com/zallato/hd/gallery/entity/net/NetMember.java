/*
 * Holds an id, a name and an Author array of members; toString prints the array contents.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Author;

import java.util.Arrays;

public class NetMember {
  public int id;
  public String name;
  public Author[] members;

  @Override public String toString() {
    return "NetMember{" +
        "slug=" + id +
        ", name='" + name + '\'' +
        ", members=" + Arrays.toString(members) +
        '}';
  }
}
