/*
 * Keeps the media for which CommonUtils.checkAndUpdateVote returns true; filter calls it once for
 * each media as it walks the list.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.log.CommonUtils;

/** The media that the frame's user liked. */
public class FavouriteFilter extends MediaFilter {
    @Override
    protected boolean accept(MediaInfo mi) {
        return CommonUtils.checkAndUpdateVote(mi);
    }
}
