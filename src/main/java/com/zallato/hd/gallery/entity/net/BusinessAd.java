/*
 * Stores an advertisement record in the business_ad table through ActiveAndroid, with one column
 * per public field, each named by the matching constant. equals treats two records as the same ad
 * when show_time and res match, and ignores ok and path.
 */
package com.zallato.hd.gallery.entity.net;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = BusinessAd.TABLE_NAME)
public class BusinessAd extends Model {
  public static final String TABLE_NAME = "business_ad";

  public static final String RES = "res";
  public static final String OK = "ok";
  public static final String SHOW_TIME = "show_time";
  public static final String PATH = "path";

  @Column(name = RES)
  public String res;

  @Column(name = OK)
  public boolean ok;

  @Column(name = SHOW_TIME)
  public int show_time;

  @Column(name = PATH)
  public String path;

  /**
   * For example, two ads with res "a" and show_time 5 compare equal even when their paths differ.
   */
  @Override public boolean equals(Object o) {
    if (o != null) {
      BusinessAd businessAd = (BusinessAd) o;
      if (show_time == businessAd.show_time) return res.equals(businessAd.res);
    }
    return false;
  }

  @Override public String toString() {
    return "BusinessAd{"
        + "res='"
        + res
        + '\''
        + ", ok="
        + ok
        + ", show_time="
        + show_time
        + ", path='"
        + path
        + '\''
        + '}';
  }
}
