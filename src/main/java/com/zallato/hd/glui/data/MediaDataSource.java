/*
 * Wraps a MediaFilter and an optional album tag. getMediaList asks MediaDataStore for the filtered
 * media on its first call and keeps that list, so size and later reads see the same items until a
 * new source is made.
 */
package com.zallato.hd.glui.data;

import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.MediaFilter;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;

import java.util.List;

/**
 * The media of MediaDataStore that a filter selects, read when first asked for; for an album,
 * also its tag.
 */
public class MediaDataSource implements DataSource {
    private final MediaFilter filter;
    private final Tag tag;
    private List<MediaInfo> medias;
    /**
     * Starts true so that the first isChanged call reports the new list.
     */
    private boolean changed = true;

    public MediaDataSource(MediaFilter filter, Tag tag) {
        this.filter = filter;
        this.tag = tag;
    }

    public List<MediaInfo> getMediaList() {
        if (medias == null) {
            medias = MediaDataStore.getInstance().queryMedias(filter);
        }
        return medias;
    }

    /** True the first time it is asked: a view that reads it finds new media once. */
    public boolean isChanged() {
        boolean result = changed;
        changed = false;
        return result;
    }

    public Tag getTag() {
        return tag;
    }

    @Override
    public int size() {
        return getMediaList().size();
    }
}
