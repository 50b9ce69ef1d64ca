/*
 * Row linking a media to a tag, with both foreign keys cascading on delete. saveAll writes the
 * link only when both sides already have row ids and no row for the pair is stored.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.log.Logger;

@Table(name = "media_tag")
public class MediaTag extends Model {

    @Column(name = "media", onDelete = Column.ForeignKeyAction.CASCADE)
    public Media media;

    @Column(name = "tag", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tag tag;

    public MediaTag() {

    }

    public MediaTag(Media media, Tag tag) {
        this.media = media;
        this.tag = tag;
    }

    /**
     * Needs media and tag non-null; the lookup by both row ids keeps a single link row per pair,
     * so repeated calls write nothing new.
     */
    public void saveAll() {
        Logger.log("DATA", "media_id:" + media.getId() + ",tag_id:" + tag.getId());
        if (media.getId() != null && tag.getId() != null) {
            MediaTag stored = new Select()
                    .from(MediaTag.class)
                    .where("media = ? AND tag = ?", media.getId(), tag.getId())
                    .executeSingle();

            Logger.log("DATA", "mediaTag=" + stored);
            if (stored == null) {
                save();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same class and agreement from super.equals, then compares media and tag
        // with null-aware equals.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MediaTag mediaTag = (MediaTag) o;

        if (media != null ? !media.equals(mediaTag.media) : mediaTag.media != null) return false;
        if (tag != null ? !tag.equals(mediaTag.tag) : mediaTag.tag != null) return false;

        return true;
    }

    @Override
    public String toString() {
        return "MediaTag{" +
                "media=" + media +
                ", tag=" + tag +
                '}';
    }

}
