/*
 * Keeps the media whose month tag equals this filter's tag; the title comes from TagFilter's
 * constructor, and only the membership test differs from a custom album's.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;

/** A month album: the media whose month tag is the tag. */
public class AlbumFilter extends TagFilter {

    public AlbumFilter(Tag tag) {
        super(tag);
    }

    @Override
    protected boolean accept(MediaInfo mi) {
        return mi.monthTag != null && tag.equals(mi.monthTag);
    }
}
