/*
 * Stores a moment in the net_push_moment table and keeps its author, source, media, albums,
 * reviews and likes in related tables. saveAll inserts a moment only when no row has the same mid,
 * writing author and source first, then the moment, then the rows that point back to it. update
 * writes an incoming copy's values into the stored copy and diffs media, reviews and likes,
 * keeping matched entries, adding new ones and deleting unmatched stored ones. queryRelateTables
 * fills the array fields back from the related tables.
 */
package com.zallato.hd.gallery.entity.net;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.data.PushNotifier;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Group;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MomentAuthor;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.Source;
import com.zallato.hd.gallery.entity.analytics.NetAnalytics;
import com.zallato.hd.gallery.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

@Table(name = NetPushMoment.TABLE_NAME)
public class NetPushMoment extends Model implements Serializable {
  private static final String TAG = NetPushMoment.class.getSimpleName();
  public static final String TABLE_NAME = "net_push_moment";
  public static final String SERVER_ID = "mid";
  public static final String SLUG = "slug";
  public static final String CREATED = "created";
  public static final String MODIFIED = "modified";
  public static final String AUTHOR = "author";
  public static final String SOURCE = "source";
  public static final String AUDIO_DESC_READ = "audio_desc_read";
  public static final String TEXT_DESC_READ = "text_desc_read";
  public static final String DESCRIPTION = "description";

  /**
   * The server id; it is unique in the table, and saveAll uses it to decide whether the moment is
   * already stored.
   */
  @Column(name = SERVER_ID, unique = true) public int id;

  @Column(name = CREATED) public long created;

  @Column(name = MODIFIED) public long modified;

  /**
   * Foreign keys to Author and Source rows with cascading update and delete; saveSubTables swaps
   * in the stored copies before this row is saved.
   */
  @Column(name = AUTHOR, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete =
      Column.ForeignKeyAction.CASCADE) public Author author;

  @Column(name = SOURCE, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete =
      Column.ForeignKeyAction.CASCADE) public Source source;

  @Column(name = AUDIO_DESC_READ) public boolean audioDescRead;
  public long duration;
  @Column(name = TEXT_DESC_READ) public boolean textDescRead;

  public Media[] media;
  public Group[] albums;

  @Column(name = DESCRIPTION) public String desc;

  @Column(name = SLUG) public String slug;

  public Review[] reviews;
  public Author[] like;
  /**
   * Filled by queryRelateTables and emptied again once like has been built from it.
   */
  public List<MomentAuthor> momentAuthors;
  public NetAnalytics netAnalytics;

  /**
   * Returns false and writes nothing when a row with the same mid already exists; otherwise
   * returns true after saving.
   */
  public boolean saveAll() {
    NetPushMoment moment = new Select().from(NetPushMoment.class)
        .where(SERVER_ID + " = ?", id)
        .executeSingle();
    if (moment != null) {
      return false;
    }
    // Sub-tables go first so author and source hold stored rows when this row is written; related
    // tables go last because they reference this row, which gets its id from save.
    saveSubTables();
    save();
    saveRelateTables();
    return true;
  }

  /**
   * author and source are swapped for the stored copies when saveAll returns one; source is only
   * saved when it and author are non-null.
   */
  private void saveSubTables() {
    if (author != null) {
      Author localAuthor = author.saveAll();
      if (localAuthor != null) {
        author = localAuthor;
      }

      Source localSource = source == null ? null : source.saveAll();
      if (localSource != null) {
        source = localSource;
      }
    }
  }

  private void saveRelateTables() {
    if (media != null) {
      for (Media model : this.media) {
        saveSingleRelateTable(model);
      }
    }
    if (albums != null) {
      for (Group model : this.albums) {
        saveSingleRelateTable(model);
      }
    }
    if (reviews != null) {
      for (Review model : this.reviews) {
        saveSingleRelateTable(model);
      }
    }
    if (like != null) {
      for (Author model : like) {
        saveSingleRelateTable(model);
      }
    }
  }

  /**
   * Links one related model to this moment according to its class; a model of any other class is
   * ignored.
   */
  private void saveSingleRelateTable(Model model) {
    Logger.debug(TAG, "saveSingleRelateTable:moment_id=" + this.id + ",id=" + getId());

    // Media records this moment both as the object and as the server id in moment, and takes the
    // moment's created time before being saved.
    if (model instanceof Media) {
      if (model != null) {
          ((Media) model).mNetPushMoment = this;
          ((Media) model).moment = id;
          ((Media) model).created = created;
          ((Media) model).saveAll();
      }
    } else if (model instanceof Group) {
      if (model != null) {
        ((Group) model).mNetPushMoment = this;
        model.save();
      }
    } else if (model instanceof Review) {
      if (model != null) {
          ((Review) model).mNetPushMoment = this;
          ((Review) model).saveAll();
      }
    } else if (model instanceof  Author) {
      if (model != null) {
        // A liked Author is not linked by a field; a MomentAuthor row joins it to this moment,
        // using the stored Author that saveAll returns or, when that is null, the given one.
        Author localAuthor = ((Author) model).saveAll();
        if (localAuthor != null) {
          saveSingleMappingTable(localAuthor);
        } else {
          saveSingleMappingTable(model);
        }
      }
    }
  }

  /**
   * Writes one MomentAuthor row joining this moment to the given Author; other models are ignored.
   */
  private void saveSingleMappingTable(Model model) {
    Logger.debug(TAG, "saveSingleMappingTable:moment_id=" + this.id + ",id=" + getId());
    if (model != null && model instanceof Author) {
        if (model != null) {
          MomentAuthor momentAuthor = new MomentAuthor(this, (Author) model);
          momentAuthor.saveAll();
        }
    }
  }

  /**
   * Deletes every MomentAuthor row joining this moment to the Author, but only when both already
   * have row ids.
   */
  private void deleteSingleMappingTable(Model model) {
    Logger.debug(TAG, "deleteSingleMappingTable:moment_id=" + this.id + ",id=" + getId());
    if (model != null && model instanceof Author) {
        if (this.getId() != null && model.getId() != null) {
          List<MomentAuthor> momentAuthors = new Select().from(MomentAuthor.class)
              .where("net_push_moment = ? AND author = ?", getId(), model.getId())
              .execute();
          if (!CollectionUtils.isEmpty(momentAuthors)) {
            for (MomentAuthor momentAuthor : momentAuthors) {
              // Each row is deleted in its own try block, so one failing delete does not stop the
              // others.
              try {
                momentAuthor.delete();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }

        }
    }
  }

  /**
   * This object supplies the new values and stored receives them and is saved. albums are not
   * diffed.
   */
  public void update(NetPushMoment stored) {
    // Only modified, id, created and desc are copied as plain values; author and source go through
    // their own update methods.
    stored.modified = modified;
    stored.id = id;
    stored.created = created;
    stored.desc = desc;
    // author and source are dereferenced without a check, so the incoming moment must carry both;
    // only the author result replaces the stored field, and the result of source.update is not
    // used.
    Author localAuthor = author.update(stored.author);
    if (localAuthor != null) {
      stored.author = localAuthor;
    }
    source.update(stored.source);
    stored.save();
    updateRelateTables(stored);
  }

  private void updateRelateTables(NetPushMoment stored) {
    // Media and reviews are diffed only when equalArray finds a difference, while likes are diffed
    // on every update.
    if (!equalArray(stored.media, this.media)) {
      updateRelateTable(stored, Media.class);
    }
    if (!equalArray(stored.reviews, this.reviews)) {
      updateRelateTable(stored, Review.class);
    }
    updateRelateTable(stored, Author.class);
  }

  /**
   * incomingArr comes from this object and storedArr from stored. Entries found in stored are kept:
   * Authors are re-saved and Media is updated in place. Entries not found are added, and Media, or
   * Reviews with audio, go through PushNotifier instead. Every stored entry whose index was never
   * matched is then deleted.
   */
  public <T extends Model> void updateRelateTable(NetPushMoment stored, Class<T> clazz) {
    Logger.debug(TAG, "updateRelateTable:" + clazz);

    // getRelateDataArr picks media, reviews or like by class, or albums for Group; any other class
    // gives null, which counts as empty here.
    Model[] storedArr = stored.getRelateDataArr(clazz);
    Model[] incomingArr = this.getRelateDataArr(clazz);
    int len = incomingArr == null ? 0 : incomingArr.length;
    // If stored has no entries, every entry of this object is treated as new.
    if (storedArr == null || storedArr.length == 0) {
      for (int i = 0; i < len; i++) {
        if (clazz.equals(Author.class)) {
          Author localAuthor = ((Author) incomingArr[i]).saveAll();
          if (localAuthor != null) {
            stored.saveSingleMappingTable(localAuthor);
          } else {
            stored.saveSingleMappingTable(incomingArr[i]);
          }
        } else if (clazz.equals(Media.class)) {
          PushNotifier.getInstance().notifyMedia((Media) incomingArr[i], stored);
        } else if (clazz.equals(Review.class)) {
          if (((Review) incomingArr[i]).audio != null) {
            PushNotifier.getInstance().notifyReview((Review) incomingArr[i], stored);
          } else {
            stored.saveSingleRelateTable(incomingArr[i]);
          }
        }
      }
      return;
    }

    // Exclude updated or new added.
    List<Integer> existList = new ArrayList<>();
    // Each incoming entry looks for a stored entry, Media by its id field and other kinds by
    // equals, and the matched stored index is recorded. For example, incoming [x, y] against
    // stored [y, z] matches y at index 1, adds x, and leaves index 0 (z) for deletion.
    for (int i = 0; i < len; i++) {
      int position = -1;
      // Media compares only the id field, so a changed media item with the same id counts as
      // existing and is passed to Media.updateRelateTables together with its stored match.
      if (clazz.equals(Media.class)) {
        position = searchMedia((Media[]) storedArr, (Media) incomingArr[i]);
      } else {
        position = searchArray(storedArr, incomingArr[i]);
      }
      Logger.debug(TAG, "searchArray:" + position);
      if (position >= 0) {
        if (clazz.equals(Author.class)) {
          ((Author) incomingArr[i]).saveAll();
        } else if (clazz.equals(Media.class)) {
            ((Media) incomingArr[i]).updateRelateTables((Media) storedArr[position]);
        }
        existList.add(position);
      } else {
        if (clazz.equals(Author.class)) {
          Author localAuthor = ((Author) incomingArr[i]).saveAll();
          if (localAuthor != null) {
            stored.saveSingleMappingTable(localAuthor);
          } else {
            stored.saveSingleMappingTable(incomingArr[i]);
          }
        } else if (clazz.equals(Media.class)) {
          PushNotifier.getInstance().notifyMedia((Media) incomingArr[i], stored);
        } else if (clazz.equals(Review.class)) {
          if (((Review) incomingArr[i]).audio != null) {
            PushNotifier.getInstance().notifyReview((Review) incomingArr[i], stored);
          } else {
            stored.saveSingleRelateTable(incomingArr[i]);
          }
        }
      }
    }

    // Exclude deleted.
    if (storedArr != null) {
      // Each removal shifts the later entries of the shrinking array one place down.
      int removedCount = 0;
      for (int i = 0; i < storedArr.length; i++) {
        // Unmatched stored entries are removed by kind: Media through deleteMedia, likes through
        // their mapping rows, reviews and other models as rows; likes and reviews are also dropped
        // from stored's array and announced through notifyMomentChanged.
        if (!existList.contains(i)) {
          Logger.debug(TAG, "not_exist_id:" + storedArr[i].getId());
          if (clazz.equals(Media.class)) {
            DatabaseManager.peekInstance().deleteMedia(storedArr[i].getId());
          } else if (clazz.equals(Author.class)) {
            stored.deleteSingleMappingTable(storedArr[i]);
            // For example, with stored.like of length 3 and indices 0 and 2 unmatched, ArrayUtils.remove
            // receives 0 and then 2 - 1 = 1.
            stored.like = ArrayUtils.remove(stored.like, i - removedCount);
            removedCount++;
            DataEventBus.getInstance().notifyMomentChanged(stored);
          } else if (clazz.equals(Review.class)) {
            DatabaseManager.peekInstance().deleteModel(storedArr[i]);
            stored.reviews = ArrayUtils.remove(stored.reviews, i - removedCount);
            removedCount++;
            DataEventBus.getInstance().notifyMomentChanged(stored);
          } else {
            DatabaseManager.peekInstance().deleteModel(storedArr[i]);
          }
        }
      }
    }
  }

  private <T extends Model> Model[] getRelateDataArr(Class<T> clazz) {
    if (clazz.equals(Media.class)) {
      return media;
    } else if (clazz.equals(Group.class)) {
      return albums;
    } else if (clazz.equals(Review.class)) {
      return reviews;
    } else if (clazz.equals(Author.class)) {
      return like;
    }
    return null;
  }

  /**
   * Each list is loaded with getMany through the net_push_moment foreign key; a null list leaves
   * its array unchanged.
   */
  public void queryRelateTables() {
    List<Media> mediaList = getMany(Media.class, "net_push_moment");
    if (mediaList != null) {
      for (Media model : mediaList) {
        model.queryRelateTables();
      }
      media = mediaList.toArray(new Media[mediaList.size()]);
    }
    List<Author> likeList;
    List<Group> groupList = getMany(Group.class, "net_push_moment");
    if (groupList != null) {
      albums = groupList.toArray(new Group[groupList.size()]);
    }

    List<Review> reviewList = getMany(Review.class, "net_push_moment");
    if (reviewList != null) {
      // Reviews and mapping rows are reversed from the order in which getMany returns them.
      Collections.reverse(reviewList);
      reviews = reviewList.toArray(new Review[reviewList.size()]);
    }

    momentAuthors = getMany(MomentAuthor.class, "net_push_moment");
    if (momentAuthors != null) {
      Collections.reverse(momentAuthors);
      likeList = new ArrayList<>();
      for (MomentAuthor momentAuthor : momentAuthors) {
        if (momentAuthor != null && momentAuthor.mAuthor != null) {
          // Each liked Author is fetched again by its row id, and mapping rows whose Author no
          // longer exists are skipped.
          Author author = new Select().from(Author.class)
              .where("id = ?", momentAuthor.mAuthor.getId())
              .executeSingle();
          if (author != null) likeList.add(author);
        }
      }
      like = likeList.toArray(new Author[likeList.size()]);
      // momentAuthors is emptied once like is built, so it holds no entries after this method
      // returns.
      momentAuthors.clear();
    }
  }

  /**
   * Linear search by equals that returns the first matching index, or -1 when there is no match or
   * arr is null.
   */
  private int searchArray(Model[] arr, Model model) {
    if (arr != null) {
      for (int i = 0; i < arr.length; i++) {
        if (arr[i].equals(model)) {
          return i;
        }
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * Same search as searchArray, but it compares the Media id fields instead of calling equals.
   */
  private int searchMedia(Media[] arr, Media media) {
    if (arr != null) {
      for (int i = 0; i < arr.length; i++) {
        if (arr[i].id == media.id) {
          return i;
        }
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * True when both are null, or when both have the same length and every entry of array1 is found
   * in array2 by equals. Duplicates are not counted, so [a, a] and [a, b] compare equal.
   */
  private boolean equalArray(Model[] array1, Model[] array2) {
    if (array1 == null && array2 == null) {
      return true;
    }
    if ((array1 == null && array2 != null) || (array1 != null && array2 == null)) {
      return false;
    }

    if (array1.length != array2.length) {
      return false;
    }
    for (int i = 0; i < array1.length; i++) {
      int index = searchArray(array2, array1[i]);
      if (index < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when other has the same server id and a media array of the same size; null or a
   * non-moment gives false through the catch.
   */
  public boolean equalMedias(Object o) {
    try {
      NetPushMoment other = (NetPushMoment) o;
      return (other.id == id) && (equalSize(other.media, media));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Null and empty arrays count as the same, and only lengths are compared, so two arrays holding
   * two different items each are equal here.
   */
  private boolean equalSize(Model[] array1, Model[] array2) {
    try {
      if (ArrayUtils.isEmpty(array1) && ArrayUtils.isEmpty(array2)) {
        return true;
      } else if (ArrayUtils.isEmpty(array1) || ArrayUtils.isEmpty(array2)) {
        return false;
      } else if ((array1.length != array2.length)) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    // Two moments are equal when the server id and modified match, so an edited moment no longer
    // equals its older copy; null or another class gives false.
    try {
      NetPushMoment other = (NetPushMoment) o;
      return (other.id == id && other.modified == modified);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String toString() {
    // Prints the local row id first and then the server id, both labelled id.
    return "NetPushMoment{"
        + "id="
        + getId()
        + ", id="
        + id
        + ", created="
        + created
        + ", modified="
        + modified
        + ", author="
        + author
        + ", audioDescRead="
        + audioDescRead
        + ", textDescRead="
        + textDescRead
        + ", media="
        + Arrays.toString(media)
        + ", albums="
        + Arrays.toString(albums)
        + ", description='"
        + desc
        + '\''
        + ", reviews="
        + Arrays.toString(reviews)
        + ", like="
        + Arrays.toString(like)
        + '}';
  }
}
