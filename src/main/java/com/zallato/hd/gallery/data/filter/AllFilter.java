/*
 * Accepts every media, so filter returns a new list holding all of its input in the same order.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;

public class AllFilter extends MediaFilter {
    @Override
    protected boolean accept(MediaInfo mi) {
        return true;
    }
}
