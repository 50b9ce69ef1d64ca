/*
 * Holds one page of NetPushMoment results with a total count and next and previous values, all
 * printed in toString.
 */
package com.zallato.hd.gallery.entity.net;

import java.util.Arrays;

public class NetMoment {

  public int count;
  public String next;
  public String previous;
  public NetPushMoment[] results;

  @Override
  public String toString() {
    return "NetMoment{"
        + "count="
        + count
        + ", next='"
        + next
        + '\''
        + ", previous='"
        + previous
        + '\''
        + ", results="
        + Arrays.toString(results)
        + '}';
  }
}
