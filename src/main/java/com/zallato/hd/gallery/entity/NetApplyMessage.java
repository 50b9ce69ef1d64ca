/*
 * An application message from the network: the applying user and device, the contact and the
 * circle, plus confirm_url from BaseMessage.
 */
package com.zallato.hd.gallery.entity;

public class NetApplyMessage extends BaseMessage {

    public Author user;

    public Device device;

    public Author contact;

    public Group circle;

    @Override
    public String toString() {
        return "NetUserDevice{" +
                "user=" + user +
                ", device=" + device +
                ", contact=" + contact +
                ", circle=" + circle +
                ", confirm_url= " + confirm_url +
                '}';
    }
}
