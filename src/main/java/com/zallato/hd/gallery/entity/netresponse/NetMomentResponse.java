/*
 * A server response whose data is one NetMoment, beside the inherited status code and message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.NetMoment;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class NetMomentResponse extends NetStatus {
    public NetMoment data;
}
