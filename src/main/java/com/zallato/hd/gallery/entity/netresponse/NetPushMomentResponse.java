/*
 * A server response whose data is one NetPushMoment, beside the inherited status code and message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class NetPushMomentResponse extends NetStatus {
    public NetPushMoment data;
}
