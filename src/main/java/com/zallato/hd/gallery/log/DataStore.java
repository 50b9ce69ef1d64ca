/*
 * A synchronized in-memory list of reviews: writers append to it, and readers get a snapshot copy
 * they can iterate while others keep adding.
 */
package com.zallato.hd.gallery.log;

import com.zallato.hd.gallery.entity.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * Reviews kept in memory beside the moments' own: those the user just sent, and those that
 * changed in the database. Each holds its moment's id in {@code id}.
 */
public class DataStore {
    private final List<Review> reviews = new ArrayList<Review>();

    public synchronized void addReview(int momentId, Review review) {
        // Overwrites the review's own id with the moment id, so the caller's object changes too.
        review.id = momentId;
        reviews.add(review);
    }

    public synchronized void saveReview(Review review) {
        reviews.add(review);
    }

    public synchronized List<Review> getReviews() {
        return new ArrayList<Review>(reviews);
    }
}
