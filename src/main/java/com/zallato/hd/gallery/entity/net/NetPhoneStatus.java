/*
 * Wraps an array of PhoneStatus members.
 */
package com.zallato.hd.gallery.entity.net;

import com.zallato.hd.gallery.entity.PhoneStatus;

public class NetPhoneStatus {
  public PhoneStatus[] members;
}
