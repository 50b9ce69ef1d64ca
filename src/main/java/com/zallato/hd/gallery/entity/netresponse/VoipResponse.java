/*
 * A server response whose data is one Voip record, beside the inherited status code and message.
 */
package com.zallato.hd.gallery.entity.netresponse;

import com.zallato.hd.gallery.entity.Voip;
import com.zallato.hd.gallery.entity.net.NetStatus;

public class VoipResponse extends NetStatus {
    public Voip data;
}
