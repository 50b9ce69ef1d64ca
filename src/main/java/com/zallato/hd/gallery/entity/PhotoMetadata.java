/*
 * Persists one photo's size, timestamp and three tiers of image addresses (source, remote copies
 * and local paths) as an ActiveAndroid row keyed by the server id in column mid. saveAll is an
 * upsert: it looks up the row with the same mid and either copies this object's fields onto it or
 * inserts this object. Equality follows mid alone.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "photo_meta_data")
public class PhotoMetadata extends Model implements Serializable {

    @Column(name = "mid", unique = true)
    public int id;
    @Column(name = "height")
    public int height;
    @Column(name = "width")
    public int width;
    @Column(name = "times_tamp")
    public String timestamp;
    @Column(name = "src")
    public String src;
    @Column(name = "thumb")
    public String thumb;
    @Column(name = "small_thumb")
    public String small_thumb;
    @Column(name = "qiniu_origin")
    public String qiniu_origin;
    @Column(name = "qiniu_thumb")
    public String qiniu_thumb;
    @Column(name = "qiniu_small_thumb")
    public String qiniu_small_thumb;
    /**
     * The local paths default to empty strings rather than null, so a row saved before any local
     * copy exists stores empty text in these columns.
     */
    @Column(name = "local_origin")
    public String local_origin = "";
    @Column(name = "local_thumb")
    public String local_thumb = "";
    @Column(name = "local_small_thumb")
    public String local_small_thumb = "";

    /**
     * Returns the stored row it updated, or null after inserting this object. On null, callers
     * should keep using this instance as the persisted one.
     */
    public PhotoMetadata saveAll() {
        PhotoMetadata photoMetaData = new Select().from(PhotoMetadata.class).where("mid = ?", id).executeSingle();
        if (photoMetaData != null) {
            update(photoMetaData);
            return photoMetaData;
        } else {
            this.save();
            return null;
        }
    }

    /**
     * Writes every column onto the given row and saves it, and a null argument does nothing. The
     * target's ORM row id is left as it was, so the existing row is overwritten rather than a new
     * one added.
     */
    public void update(PhotoMetadata photoMetadata) {
        if (photoMetadata != null) {
            photoMetadata.id = id;
            photoMetadata.width = width;
            photoMetadata.height = height;
            photoMetadata.timestamp = timestamp;
            photoMetadata.src = src;
            photoMetadata.thumb = thumb;
            photoMetadata.small_thumb = small_thumb;
            photoMetadata.qiniu_origin = qiniu_origin;
            photoMetadata.qiniu_thumb = qiniu_thumb;
            photoMetadata.qiniu_small_thumb = qiniu_small_thumb;
            photoMetadata.local_origin = local_origin;
            photoMetadata.local_thumb = local_thumb;
            photoMetadata.local_small_thumb = local_small_thumb;
            photoMetadata.save();
        }
    }

    @Override
    public boolean equals(Object o) {
        try {
            PhotoMetadata photoMetadata = (PhotoMetadata) o;
            return id == photoMetadata.id;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getId() is the ORM row id and id is the server mid, so both appear under the same label.
     */
    @Override
    public String toString() {
        return "PhotoMetadata{" +
                "id=" + getId() +
                ", id=" + id +
                ", local_origin='" + local_origin + '\'' +
                '}';
    }
}
