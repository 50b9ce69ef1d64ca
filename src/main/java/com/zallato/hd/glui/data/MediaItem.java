/*
 * Wraps one MediaInfo so it can serve as the data of a SelectionItem.
 */
package com.zallato.hd.glui.data;

import com.zallato.hd.gallery.entity.MediaInfo;

/** One media of a page. */
public class MediaItem {
    public final MediaInfo mediaInfo;

    public MediaItem(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
