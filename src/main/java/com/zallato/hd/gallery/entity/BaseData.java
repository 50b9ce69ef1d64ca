/*
 * Serializable base for list data, tagged by mBaseDataType with one of two constants: group or
 * contact.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

public class BaseData implements Serializable {
    public static final int BASE_DATA_TYPE_GROUP = 0x00;
    public static final int BASE_DATA_TYPE_CONTACT = 0x01;
    public int mBaseDataType;

    @Override
    public String toString() {
        return "BaseData{" +
                "mBaseDataType=" + mBaseDataType +
                '}';
    }
}
