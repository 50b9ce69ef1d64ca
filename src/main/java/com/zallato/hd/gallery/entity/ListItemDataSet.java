/*
 * Holds one row of a list: the text to show, one or two key strings and an int type, for which the
 * nested TYPE class defines GROUP and USER values.
 */
package com.zallato.hd.gallery.entity;

public class ListItemDataSet {
    public String mShowText;
    public String mKey1;
    public String mKey2;
    public int mType;

    /**
     * Leaves mKey2 null; the four-argument constructor is the one that sets a second key.
     */
    public ListItemDataSet(String showText, String key1, int type) {
        mShowText = showText;
        mKey1 = key1;
        mType = type;
    }

    public ListItemDataSet(String showText, String key1, String key2, int type) {
        mShowText = showText;
        mKey1 = key1;
        mKey2 = key2;
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getShowText() {
        return mShowText;
    }

    public void setShowText(String showText) {
        this.mShowText = showText;
    }

    public String getKey1() {
        return mKey1;
    }

    public void setKey1(String key1) {
        this.mKey1 = key1;
    }

    public String getKey2() {
        return mKey2;
    }

    public void setKey2(String key2) {
        this.mKey2 = key2;
    }

    /**
     * TYPE is an inner, non-static class, but its compile-time constants are reachable as
     * ListItemDataSet.TYPE.GROUP without an instance.
     */
    public class TYPE {
        public static final int GROUP = 1;
        public static final int USER = 2;
    }

}
