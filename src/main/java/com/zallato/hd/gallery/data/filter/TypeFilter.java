/*
 * Keeps the media whose record type equals the int given at construction; the field is final, so
 * one filter always serves one type.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;

/** The media of one media type. */
public class TypeFilter extends MediaFilter {
    public final int type;

    public TypeFilter(int type) {
        this.type = type;
    }

    @Override
    protected boolean accept(MediaInfo mi) {
        return mi.media.type == type;
    }
}
