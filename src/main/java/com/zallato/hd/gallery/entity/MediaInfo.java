/*
 * Holds one gallery item keyed by its unique moment id; only the moment id and vote are columns in
 * the prebuilt table. saveAll inserts a new row or, when one with the same moment id exists,
 * updates just its vote, and in both cases saves the reviews and media likes and links them to the
 * stored row through PrebuiltReview and PrebuiltAuthor. query goes the other way: it finds the row
 * by moment id and fills reviews and mediaLike from those links. Every other field is kept in
 * memory only.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.util.ArrayUtils;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Table(name = "prebuilt")
public class MediaInfo extends Model implements Serializable {

    private static final String TAG = MediaInfo.class.getSimpleName();

    /**
     * Vote states. A new instance starts at VOTE_UNKNOWN (3).
     */
    public static final int VOTE_TRUE = 1;
    public static final int VOTE_FALSE = 2;
    public static final int VOTE_UNKNOWN = 3;

    /**
     * Kind of item; type is not a column, so it is never saved.
     */
    public enum MediaType {
        MOMENT, LOCAL, PREBUILT, BUTTON
    }

    public MediaType type;

    public Media media;
    /**
     * Unique column and the lookup key for both saveAll and query.
     */
    @Column(name = "moment_id", unique = true)
    public int momentId;
    public long created;
    public Author author;
    public Source source;
    public Group[] circles;
    public String description;
    public Review[] reviews;
    public Author[] momentLike;
    public Author[] mediaLike;

    public Tag monthTag;

    @Column(name = "vote")
    public int vote = VOTE_UNKNOWN;

    public boolean textDescRead;
    public boolean audioDescRead;

    public MediaInfo() {

    }

    public MediaInfo(MediaType type, Media media, int momentId, long created, Author author, Source source, Group[] circles, String description, Review[] reviews,
                     Author[] momentLike, Author[] mediaLike) {
        this.type = type;
        this.media = media;
        this.momentId = momentId;
        this.created = created;
        this.author = author;
        this.source = source;
        this.circles = circles;
        this.description = description;
        this.reviews = reviews;
        this.momentLike = momentLike;
        this.mediaLike = mediaLike;
    }

    public void saveAll() {
        MediaInfo origin = new Select()
                .from(MediaInfo.class)
                .where("moment_id = ?", momentId)
                .executeSingle();

        if (origin == null) {
            // A new row is saved first so getId() is set before the links refer to it.
            save();
            saveRelateTables(this);
        } else {
            // For an existing row only vote is copied over and the other incoming fields are not
            // stored. The links go to origin's row id, because this object has none.
            origin.vote = vote;
            origin.save();
            saveRelateTables(origin);
        }
    }

    /**
     * Saves each review and each media-liked author, then links the stored copy, or the object
     * passed in when saveAll returns null, to parent's row id. momentLike and circles are not
     * saved here.
     */
    private void saveRelateTables(MediaInfo parent) {
        Logger.log(TAG, "saveRelateTables:" + reviews);
        if (!ArrayUtils.isEmpty(reviews)) { //Reviews 不为空
            for (Review review : reviews) {
                Review storedReview = review.saveAll();
                if (storedReview != null) {
                    saveMappingTables(parent.getId(), storedReview);
                } else {
                    saveMappingTables(parent.getId(), review);
                }
            }
        }

        if (!ArrayUtils.isEmpty(mediaLike)) {//Like不为空
            for (Author like : mediaLike) {
                Author storedLike = like.saveAll();
                if (storedLike != null) {
                    saveMappingTables(parent.getId(), storedLike);
                } else {
                    saveMappingTables(parent.getId(), like);
                }
            }
        }
    }

    /**
     * Builds a PrebuiltReview or PrebuiltAuthor row from mediaId to the model's row id and writes
     * it with that class's saveAll; any other type is ignored.
     */
    private void saveMappingTables(long mediaId, Model model) {
        if (model instanceof Review) {
            Review review = (Review) model;
            PrebuiltReview mapping = new PrebuiltReview();
            mapping.mediaId = mediaId;
            mapping.reviewId = review.getId();
            mapping.saveAll();
        } else if (model instanceof Author) {
            Author like = (Author) model;
            PrebuiltAuthor mapping = new PrebuiltAuthor();
            mapping.mediaId = mediaId;
            mapping.authorId = like.getId();
            mapping.saveAll();
        }
    }

    /**
     * Returns false when no row has this moment id, leaving the fields untouched. Otherwise it
     * loads the linked reviews and authors by row id, skipping links whose target row is gone.
     */
    public boolean query() {
        MediaInfo origin = new Select()
                .from(MediaInfo.class)
                .where("moment_id = ?", momentId)
                .executeSingle();

        if (origin == null) {
            return false;
        } else {
            List<PrebuiltReview> prebuiltReviewList = new Select()
                    .from(PrebuiltReview.class)
                    .where("media_id = ?", origin.getId())
                    .execute();

            List<PrebuiltAuthor> prebuiltAuthorList = new Select()
                    .from(PrebuiltAuthor.class)
                    .where("media_id = ?", origin.getId())
                    .execute();

            List<Review> reviewList = new ArrayList<Review>();
            List<Author> authorList = new ArrayList<Author>();

            if (!CollectionUtils.isEmpty(prebuiltReviewList)) {
                for (PrebuiltReview pr : prebuiltReviewList) {
                    Review review = new Select()
                            .from(Review.class)
                            .where("id = ?", pr.reviewId)
                            .executeSingle();
                    if (review != null) {
                        reviewList.add(review);
                    }
                }
            }

            if (!CollectionUtils.isEmpty(prebuiltAuthorList)) {
                for (PrebuiltAuthor pa : prebuiltAuthorList) {
                    Author author = new Select()
                            .from(Author.class)
                            .where("id = ?", pa.authorId)
                            .executeSingle();
                    if (author != null) {
                        authorList.add(author);
                    }
                }
            }

            // Only reviews and mediaLike are filled; an empty result leaves them as they were, and
            // vote and the other fields are not read from the stored row.
            if (!CollectionUtils.isEmpty(reviewList)) {
                reviews = reviewList.toArray(new Review[reviewList.size()]);
            }

            if (!CollectionUtils.isEmpty(authorList)) {
                mediaLike = authorList.toArray(new Author[authorList.size()]);
            }

            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the wrapped media have the same server id; this requires o to be a MediaInfo
        // and both media to be non-null.
        MediaInfo mediaInfo = (MediaInfo) o;
        return this.media.id == mediaInfo.media.id;
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "media:" + media +
                ", momentId:" + momentId +
                ", created:" + created +
                ", author:" + author +
                ", source:" + source +
                ", description:" + description +
                ", reviews:" + Arrays.toString(reviews) +
                ", momentLike:" + Arrays.toString(momentLike) +
                ", mediaLike:" + Arrays.toString(mediaLike) +
                ", monthTag:" + monthTag +
                ", vote:" + vote +
                '}';
    }

}
