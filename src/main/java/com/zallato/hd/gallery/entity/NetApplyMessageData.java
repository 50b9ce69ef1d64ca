/*
 * A network response that adds an array of application messages to the inherited NetStatus fields.
 */
package com.zallato.hd.gallery.entity;

import com.zallato.hd.gallery.entity.net.NetStatus;

public class NetApplyMessageData extends NetStatus {

    public NetApplyMessage[] data;

    @Override
    public String toString() {
        return super.toString() + ":" + data;
    }

}
