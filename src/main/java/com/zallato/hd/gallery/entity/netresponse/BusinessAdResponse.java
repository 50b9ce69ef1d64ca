/*
 * A server response whose data is an array of BusinessAd, beside the inherited status code and
 * message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.BusinessAd;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class BusinessAdResponse extends NetStatus {
    public BusinessAd[] data;
}
