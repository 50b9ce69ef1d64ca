/*
 * Keeps the media whose MediaInfo type is LOCAL; the media record inside MediaInfo is not
 * consulted.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;

/** The media found on external storage (a card or a disk), as MediaLibrary reads them. */
public class ExternalStorageFilter extends MediaFilter {
    @Override
    protected boolean accept(MediaInfo mi) {
        return mi.type == MediaInfo.MediaType.LOCAL;
    }
}
