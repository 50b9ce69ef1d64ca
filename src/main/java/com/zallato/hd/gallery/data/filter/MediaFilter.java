/*
 * Base of the media filters: a subclass supplies the per-item test, and filter builds a new list
 * of the accepted media in input order, leaving the input list untouched. A non-null title marks
 * the filter as an album.
 */
package com.zallato.hd.gallery.data.filter;

import com.zallato.hd.gallery.entity.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects media from a list. A filter with a title is an album, whose title the top panel shows
 * in place of the tabs.
 */
public abstract class MediaFilter implements Cloneable {
    public String title;

    protected abstract boolean accept(MediaInfo mi);

    public List<MediaInfo> filter(List<MediaInfo> medias) {
        List<MediaInfo> result = new ArrayList<MediaInfo>();
        for (MediaInfo mi : medias) {
            if (accept(mi)) {
                result.add(mi);
            }
        }
        return result;
    }

    public MediaFilter copy() {
        try {
            // Object.clone copies fields shallowly, so a copied TagFilter shares the same Tag
            // object; the catch only converts the checked exception, since this class is
            // Cloneable.
            return (MediaFilter) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + "}";
    }
}
