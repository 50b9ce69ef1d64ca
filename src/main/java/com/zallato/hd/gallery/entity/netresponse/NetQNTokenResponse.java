/*
 * A server response whose data is a plain string, the upload token, beside the inherited status.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.net.NetStatus;

public class NetQNTokenResponse extends NetStatus {
    public String data;
}
