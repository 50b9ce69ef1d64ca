/*
 * A server response whose data is an array of BusinessMusic, beside the inherited status code and
 * message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.BusinessMusic;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class BusinessMusicResponse extends NetStatus {
    public BusinessMusic[] data;
}
