/*
 * A serializable record of a frame's serial number, IMEI and MAC address, with a toString that
 * prints all three.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

/** A frame as the server describes it. */
public class Device implements Serializable {
    public String sn;
    public String imei;
    public String mac;

    @Override
    public String toString() {
        return "Device{sn='" + sn + "', imei='" + imei + "', mac='" + mac + "'}";
    }
}
