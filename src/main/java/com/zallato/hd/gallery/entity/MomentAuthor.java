/*
 * Row linking a pushed moment to an author, with both foreign keys cascading on delete, so
 * removing either row removes the link. saveAll follows an insert-if-absent pattern: it looks the
 * pair up and writes a row only when none exists.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

@Table(name = "moment_author")
public class MomentAuthor extends Model {

    @Column(name = "net_push_moment", onDelete = Column.ForeignKeyAction.CASCADE)
    public NetPushMoment mNetPushMoment;

    @Column(name = "author", onDelete = Column.ForeignKeyAction.CASCADE)
    public Author mAuthor;

    public MomentAuthor() {

    }

    public MomentAuthor(NetPushMoment moment, Author author) {
        this.mNetPushMoment = moment;
        this.mAuthor = author;
    }

    /**
     * Needs both fields non-null. An author without a row id is skipped; otherwise the pair is
     * looked up by both row ids and saved only when none is stored, giving one row per pair.
     */
    public void saveAll() {
        Logger.log("DATA", "pushid:" + mNetPushMoment.getId() + ",author:" + mAuthor.getId());
        if (mAuthor.getId() != null) {
            MomentAuthor stored = new Select()
                    .from(MomentAuthor.class)
                    .where("net_push_moment = ? AND author = ?", mNetPushMoment.getId(), mAuthor.getId())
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
            MomentAuthor other = (MomentAuthor) o;
            // Compares both referenced models with their own equals; any exception, such as a
            // wrong type or a null field, is caught and gives false.
            if (other.mNetPushMoment.equals(this.mNetPushMoment) && other.mAuthor.equals(this.mAuthor)) {
                result = true;
            }
        } catch (Exception ex) {

        }
        return result;
    }

    @Override
    public String toString() {
        return "MomentAuthor{" +
                "mNetPushMoment='" + mNetPushMoment.id +
                ", mAuthor='" + mAuthor.username +
                '}';
    }
}
