/*
 * Holds a page of Music entries with an ok value and page_range; toString prints the array
 * contents.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.Music;

import java.util.Arrays;

public class BusinessMusic {
  public Music[] res;
  public String ok;
  public int page_range;

  @Override public String toString() {
    return "BusinessMusic{" +
        "data=" + Arrays.toString(res) +
        ", ok='" + ok + '\'' +
        ", page_range=" + page_range +
        '}';
  }
}
