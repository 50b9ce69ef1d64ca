/*
 * Keeps the media whose tag array contains this filter's tag, compared with equals; the album
 * title is the tag's name, URL-decoded.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.log.CommonUtils;

import org.apache.commons.lang3.ArrayUtils;

/** A custom album: the media that carry the tag. */
public class TagFilter extends MediaFilter {
    public Tag tag;

    public TagFilter(Tag tag) {
        this.tag = tag;
        this.title = CommonUtils.urlDecode(tag.name);
    }

    @Override
    protected boolean accept(MediaInfo mi) {
        // ArrayUtils.contains returns false for a null tags array, so media with no tags are left
        // out.
        return ArrayUtils.contains(mi.media.tags, tag);
    }
}
