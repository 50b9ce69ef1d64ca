/*
 * Row linking a media to an author who liked it, with both columns as foreign keys that cascade on
 * delete, so removing either row removes the link. saveAll inserts only when no row for the same
 * pair is stored.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.log.Logger;

@Table(name = "media_author")
public class MediaAuthor extends Model {

    @Column(name = "media", onDelete = Column.ForeignKeyAction.CASCADE)
    public Media mMedia;

    @Column(name = "author", onDelete = Column.ForeignKeyAction.CASCADE)
    public Author mAuthor;

    public MediaAuthor() {

    }

    public MediaAuthor(Media media, Author author) {
        this.mMedia = media;
        this.mAuthor = author;
    }

    /**
     * Needs mMedia and mAuthor non-null. An author without a row id is never linked; otherwise the
     * pair is looked up by both local ids and saved only if absent, which keeps one row per pair.
     */
    public void saveAll() {
        Logger.log("DATA", "media_id:" + mMedia.getId() + ",author:" + mAuthor.getId());
        if (mAuthor.getId() != null) {
            MediaAuthor stored = new Select()
                    .from(MediaAuthor.class)
                    .where("media = ? AND author = ?", mMedia.getId(), mAuthor.getId())
                    .executeSingle();
            Logger.log("DATA", "m=" + stored);
            if (stored == null) {
                save();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        try {
            MediaAuthor other = (MediaAuthor) o;
            // Compares both referenced models with their own equals; a failing cast or a null
            // field is caught and gives false.
            if (other.mMedia.equals(this.mMedia) && other.mAuthor.equals(this.mAuthor)) {
                result = true;
            }
        } catch (Exception ex) {

        }
        return result;
    }

    @Override
    public String toString() {
        return "MediaAuthor{" +
                "mMedia='" + mMedia.id +
                ", mAuthor='" + mAuthor.username +
                '}';
    }
}
