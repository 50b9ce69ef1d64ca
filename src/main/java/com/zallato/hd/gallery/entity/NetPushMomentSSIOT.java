/*
 * Plain serializable holder for one moment: its identity and timestamps, author and source, text
 * fields, ordering position and vote flag, plus arrays of media, albums, reviews and liking
 * authors. It has no persistence or logic of its own, and toString is its only method.
 */
package com.zallato.hd.gallery.entity;

import java.io.Serializable;
import java.util.Arrays;

public class NetPushMomentSSIOT implements Serializable {

    private static final String TAG = NetPushMomentSSIOT.class.getSimpleName() + ":";

    public int id;
    public long created;
    public long modified;
    public Author author;
    public String desc;
    public Source source;
    public String slug;
    public String description;
    public long duration;
    public int position;
    public boolean isVote;

    public Media[] media;
    public Group[] albums;
    public Review[] reviews;
    public Author[] like;

    @Override
    public String toString() {
        // Each array goes through Arrays.toString, so elements print with their own toString and a
        // null array prints as null instead of an identity hash.
        return "NetPushMomentSSIOT{" +
                "id=" + id +
                ", created=" + created +
                ", modified=" + modified +
                ", author=" + author +
                ", desc='" + desc + '\'' +
                ", source=" + source +
                ", slug='" + slug + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", position=" + position +
                ", isVote=" + isVote +
                ", media=" + Arrays.toString(media) +
                ", albums=" + Arrays.toString(albums) +
                ", reviews=" + Arrays.toString(reviews) +
                ", like=" + Arrays.toString(like) +
                '}';
    }
}
