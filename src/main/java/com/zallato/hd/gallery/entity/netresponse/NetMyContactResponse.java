/*
 * A server response whose data is one NetMyContact, beside the inherited status code and message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.NetMyContact;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class NetMyContactResponse extends NetStatus {
    public NetMyContact data;
}
