/*
 * Stores one link between a media id and an author id. saveAll inserts the pair only when no row
 * with the same two ids exists, so repeated calls add no duplicates and change nothing.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "prebuilt_author")
public class PrebuiltAuthor extends Model {

    @Column(name = "media_id")
    public long mediaId;
    @Column(name = "author_id")
    public long authorId;

    public void saveAll() {
        PrebuiltAuthor prebuiltAuthor = new Select().from(PrebuiltAuthor.class).where("media_id = ? AND author_id = ?", mediaId, authorId).executeSingle();
        if (prebuiltAuthor == null) {
            this.save();
        }
    }
}
