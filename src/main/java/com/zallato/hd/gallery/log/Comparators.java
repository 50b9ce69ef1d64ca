/*
 * Three raw comparators order gallery entities: tags by ascending id, reviews newest first by
 * created, and media infos newest first with ties broken by media id. Each casts both arguments,
 * so sorting a mixed list throws ClassCastException.
 */
package com.zallato.hd.gallery.log;

import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.Tag;

import java.util.Comparator;

public class Comparators {

	public static class TagComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareTags((Tag) o1, (Tag) o2);
		}

		public int compareTags(Tag t1, Tag t2) {
			return t1.id > t2.id ? 1 : (t1.id < t2.id ? -1 : 0);
		}

	}

	public static class ReviewComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareReviews((Review) o1, (Review) o2);
		}

		public int compareReviews(Review r1, Review r2) {
			return r1.created > r2.created ? -1 : (r1.created < r2.created ? 1 : 0);
		}

	}

	public static class MediaInfoComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareMediaInfos((MediaInfo) o1, (MediaInfo) o2);
		}

		public int compareMediaInfos(MediaInfo m1, MediaInfo m2) {
			if (m1.created > m2.created) {
				return -1;
			} else if (m1.created < m2.created) {
				return 1;
			} else {
				Media media1 = m1.media;
				Media media2 = m2.media;
				// Equal creation times fall back to ascending media id, so ids 3 and 7 give a
				// negative result; if either media is null the pair counts as equal.
				if (media1 != null && media2 != null) {
					return Integer.compare(media1.id, media2.id);
				} else {
					return 0;
				}

			}
		}

	}
}
