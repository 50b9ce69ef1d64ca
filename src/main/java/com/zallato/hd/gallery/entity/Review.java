/*
 * Persists one review with its body, reply target, creation time and links to an author, an audio
 * clip and a moment, as an ActiveAndroid row keyed by the server id mid. saveAll is an upsert. An
 * existing row with the same mid is updated in place through update. Otherwise the linked author
 * and audio are saved first by saveSubTables, and then this row is inserted. Reviews are equal,
 * and ordered, by mid.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.Logger;

import java.io.Serializable;

@Table(name = "review")
public class Review extends Model implements Serializable, Comparable {

    @Column(name = "mid", unique = true)
    public int id;
    @Column(name = "body")
    public String body;
    @Column(name = "reply_to")
    public String reply_to;
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Author user;
    @Column(name = "created")
    public long created;
    @Column(name = "audio", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public AudioMetaData audio;

    @Column(name = "net_push_moment", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public NetPushMoment mNetPushMoment;

    /**
     * Saves user and audio before the review so their rows exist for the foreign-key columns. When
     * a saveAll returns a stored row, that row replaces the reference. On null, the object just
     * saved is kept.
     */
    public void saveSubTables() {
        if (user != null) {
            Author author = user.saveAll();
            if (author != null) {
                user = author;
            }
        }

        if (audio != null) {
            AudioMetaData audioMetaData = audio.saveAll();
            if (audioMetaData != null) {
                audio = audioMetaData;
            }
        }
    }

    public Review saveAll() {
        Review review = new Select().from(Review.class).where("mid = ?", id).executeSingle();
        // Logs the lookup result, which is null when no review with this mid is stored.
        Logger.log("DATA", "review:" + review);
        if (review != null) {
            update(review);
            return review;
        } else {
            saveSubTables();
            this.save();
            return null;
        }
    }

    /**
     * Plain fields are copied. audio and user are merged into the rows the stored review already
     * references; one it lacks is saved (or its stored row found) and linked.
     */
    public void update(Review review) {
        if (review != null) {
            review.id = id;
            review.body = body;
            review.reply_to = reply_to;
            review.created = created;
            // The moment reference is copied as is; update neither saves nor merges it.
            review.mNetPushMoment = mNetPushMoment;
            if (audio != null) {
                if (review.audio != null) {
                    audio.update(review.audio);
                } else {
                    AudioMetaData stored = audio.saveAll();
                    review.audio = stored != null ? stored : audio;
                }
            }

            if (user != null) {
                if (review.user != null) {
                    user.update(review.user);
                } else {
                    Author stored = user.saveAll();
                    review.user = stored != null ? stored : user;
                }
            }
            // Saved last so the audio and user links set above are written with the row.
            review.save();
        }
    }

    @Override
    public boolean equals(Object o) {
        try {
            Review review = (Review) o;
            return id == review.id;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Review{" +
                "id=" + id +
                '}';
    }

    /**
     * Orders by mid ascending. For example, 3 against 7 gives -1 and 7 against 3 gives 1. Equal
     * mids give 0, matching equals.
     */
    @Override
    public int compareTo(Object another) {
        Review anotherReview = (Review) another;
        if (id < anotherReview.id) {
            return -1;
        } else if (id > anotherReview.id) {
            return 1;
        }
        return 0;
    }
}
