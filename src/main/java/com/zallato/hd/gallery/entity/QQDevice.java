/*
 * Holds a device serial number and a license string, and toString prints both.
 */
package com.zallato.hd.gallery.entity;

public class QQDevice {
    public String sn;
    public String license;

    @Override
    public String toString() {
        return "QQDevice{" +
                "sn='" + sn + '\'' +
                ", license='" + license + '\'' +
                '}';
    }
}
