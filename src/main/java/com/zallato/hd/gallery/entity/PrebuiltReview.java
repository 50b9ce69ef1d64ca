/*
 * Stores one link between a media id and a review id. saveAll inserts the pair only when no row
 * with the same two ids exists, so repeated calls add no duplicates and change nothing.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "prebuilt_review")
public class PrebuiltReview extends Model {

    @Column(name = "media_id")
    public long mediaId;
    @Column(name = "review_id")
    public long reviewId;

    public void saveAll() {
        PrebuiltReview prebuiltReview = new Select().from(PrebuiltReview.class).where("media_id = ? AND review_id = ?", mediaId, reviewId).executeSingle();
        if (prebuiltReview == null) {
            this.save();
        }
    }
}
