/*
 * Pairs an icon path with a type, either a normal icon or the add entry.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;

public class Icon implements Serializable {

    public static final int TYPE_ICON = 1;
    public static final int TYPE_ADD = 2;
    public String iconPath;
    public int type;

    public Icon(String iconPath, int type){
        this.iconPath = iconPath;
        this.type = type;
    }

}
