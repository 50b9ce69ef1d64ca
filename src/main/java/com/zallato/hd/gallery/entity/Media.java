/*
 * Stores a media row through ActiveAndroid together with its photo, video and audio rows and its
 * links to liked authors and tags. saveAll looks the row up by the server id mid. If there is
 * none, it saves the photo, video and audio rows first so the foreign keys point at stored rows,
 * then the media row, then the author and tag mappings, which need the media's local row id. If
 * one exists, the stored copy is loaded with its links by queryRelateTables, and update copies the
 * incoming fields onto it and rewrites the author links only when they differ. The like and tags
 * arrays are not columns; they live in the media_author and media_tag tables.
 */
package com.zallato.hd.gallery.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.analytics.MediaAnalytics;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

@Table(name = "media")
public class Media extends Model implements Serializable, Comparable {

    private static final String TAG = Media.class.getSimpleName();

    /**
     * Server-side id, unique in the table; saveAll and update match rows on it, while getId() is
     * the local row id used by the mapping tables.
     */
    @Column(name = "mid", unique = true)
    public int id;

    @Column(name = "type")
    public int type;

    @Column(name = "status")
    public int status;

    @Column(name = "size")
    public int size;

    /**
     * Foreign key to the photo row; with the CASCADE action, deleting the referenced photo row
     * deletes any media row still pointing at it, which is why update clears the link before
     * deleting.
     */
    @Column(name = "photo", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public PhotoMetadata photo;

    @Column(name = "video", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public VideoMetadata video;

    @Column(name = "audio", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public AudioMetaData audio;

    @Column(name = "net_push_moment", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public NetPushMoment mNetPushMoment;


    @Column(name = "moment")
    public int moment;

    @Column(name = "created")
    public long created;

    @Column(name = "local_deleted")
    public boolean localDeleted;

    /**
     * Not columns: saveRelateTables writes these to the mapping tables and queryRelateTables
     * rebuilds them, so they are empty on a row loaded by a plain Select.
     */
    public Tag[] tags;
    public Author[] like;

    public MediaAnalytics mediaAnalytics;

    /**
     * Saves each non-null metadata row and swaps in the stored instance its saveAll returns, so
     * the media row saved next refers to the stored row; a null result keeps the original object.
     */
    private void saveSubTables() {
        if (photo != null) {
            PhotoMetadata storedPhoto = photo.saveAll();
            if (storedPhoto != null) {
                photo = storedPhoto;
            }
        }

        if (video != null) {
            VideoMetadata storedVideo = video.saveAll();
            if (storedVideo != null) {
                video = storedVideo;
            }
        }

        if (audio != null) {
            AudioMetaData storedAudio = audio.saveAll();
            if (storedAudio != null) {
                audio = storedAudio;
            }
        }
    }

    /**
     * Runs after save(), because the mapping rows need this media's row id. Liked authors are
     * replaced in place by what saveSingleRelateTable returns; tags are saved and linked, but the
     * array keeps the objects passed in.
     */
    private void saveRelateTables() {
        if (like != null) {
            for (int i = 0; i < like.length; ++i) {
                like[i] = (Author) saveSingleRelateTable(like[i]);
            }
        }

        if (tags != null) {
            for (Tag tag : tags) {
                saveSingleRelateTable(tag);
            }
        }
    }

    /**
     * 保存关联的所有表数据
     */
    private Model saveSingleRelateTable(Model model) {
        // Saves the Author or Tag first, then links it to this media. If its saveAll returns null,
        // the object passed in is linked as is. Other model types and null are ignored. Returns
        // the stored Author where saveAll gave one, else the object passed in.
        Logger.log(TAG, "saveSingleRelateTable:media_id=" + id + ",id=" + this.getId());
        if (model != null && model instanceof Author) {
            Author author = (Author) model;
            if (author != null) {
                Author storedAuthor = author.saveAll();
                if (storedAuthor != null) {
                    saveSingleMappingTable(storedAuthor);
                    return storedAuthor;
                } else {
                    saveSingleMappingTable(author);
                }
            }
        } else if (model != null && model instanceof Tag) {
            Tag tag = (Tag) model;
            Tag storedTag = tag.saveAll();
            if (storedTag != null) {
                saveSingleMappingTable(storedTag);
            } else {
                saveSingleMappingTable(tag);
            }
        }
        return model;
    }

    /**
     * Creates a MediaAuthor or MediaTag link between this media and the model. Those classes'
     * saveAll skip a pair already stored, so repeated calls add no duplicate rows. Other types and
     * null are ignored.
     */
    private void saveSingleMappingTable(Model model) {
        Logger.log(TAG, "saveSingleMappingTable:media_id=" + id + ",id=" + this.getId());
        if (model != null && model instanceof Author) {
            Author author = (Author) model;
            if (author != null) {
                MediaAuthor mediaAuthor = new MediaAuthor(this, author);
                mediaAuthor.saveAll();
            }
        } else if (model != null && model instanceof Tag) {
            Tag tag = (Tag) model;
            if (tag != null) {
                MediaTag mediaTag = new MediaTag(this, tag);
                mediaTag.saveAll();
            }
        }
    }

    /**
     * Deletes every MediaAuthor or MediaTag link between this media and the model, matched by
     * local row ids; nothing happens when either side has no row id yet. A failure on one link is
     * printed and the remaining links are still tried.
     */
    private void deleteSingleMappingTable(Model model) {
        Logger.log(TAG, "deleteSingleMappingTable:media_id=" + id + ",id=" + this.getId());
        if (model != null && model instanceof Author) {
            Author author = (Author) model;
            if (this.getId() != null && author.getId() != null) {
                List<MediaAuthor> mediaAuthorList = new Select()
                        .from(MediaAuthor.class)
                        .where("media = ? AND author = ?", this.getId(), author.getId())
                        .execute();

                //删除
                if (!CollectionUtils.isEmpty(mediaAuthorList)) {
                    for (MediaAuthor mediaAuthor : mediaAuthorList) {
                        try {
                            mediaAuthor.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } else if (model != null && model instanceof Tag) {
            Tag tag = (Tag) model;
            if (this.getId() != null && tag.getId() != null) {
                List<MediaTag> mediaTagList = new Select()
                        .from(MediaTag.class)
                        .where("media = ? AND tag = ?", this.getId(), tag.getId())
                        .execute();
                //删除
                if (!CollectionUtils.isEmpty(mediaTagList)) {
                    for (MediaTag mediaTag : mediaTagList) {
                        try {
                            mediaTag.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存所有的数据
     */
    public boolean saveAll() {
        // Matches on the server id, not the local row id, so an incoming object that has no row id
        // still finds its stored copy.
        Media origin = new Select()
                .from(Media.class)
                .where("mid = ?", id)
                .executeSingle();
        if (origin != null) {
            //查询关联表
            origin.queryRelateTables();
            // queryRelateTables has to run first so origin.like holds the stored authors that
            // updateRelateTables compares against.
            return update(origin);
        } else {
            // Sub-tables go before save() so the foreign key columns hold stored rows; the
            // relation tables come after because their links need the row id save() assigns.
            saveSubTables();
            long index = save();
            saveRelateTables();

            // A negative row id from save() is reported as failure; relation saving has already
            // run either way.
            return index >= 0;
        }
    }

    /**
     * 更新Media,如果网络版本与本地版本的关联表已经更改，则更新关联表
     *
     * @param origin 原始本地Media
     */
     private boolean update(Media origin) {
        // Stays true when origin is null, so a null origin counts as success.
        boolean ret = true;
        if (origin != null) {
            Logger.log(TAG, "before update origin:" + origin.toString());
            Logger.log(TAG, "before update new:" + this.toString());

            //update base
            origin.id = id;
            origin.type = type;
            origin.status = status;
            origin.size = size;
            origin.mNetPushMoment = mNetPushMoment;
            origin.moment = moment;
            origin.created = created;
            origin.localDeleted = localDeleted;

            //update entity (photo/video/audio)
            if (photo != null) {
                // A new entity updates origin's one. When the new media has none, origin's stored
                // entity is unlinked first and then deleted, so its cascade leaves origin's row.
                photo.update(origin.photo);
            } else if (origin.photo != null) {
                PhotoMetadata gone = origin.photo;
                origin.photo = null;
                origin.save();
                gone.delete();
            }

            if (video != null) {
                video.update(origin.video);
            } else if (origin.video != null) {
                VideoMetadata gone = origin.video;
                origin.video = null;
                origin.save();
                gone.delete();
            }

            if (audio != null) {
                audio.update(origin.audio);
            } else if (origin.audio != null) {
                AudioMetaData gone = origin.audio;
                origin.audio = null;
                origin.save();
                gone.delete();
            }
            Logger.log(TAG, "after update:" + origin.toString());
            // Only this save decides the result; the relation update that follows cannot turn it
            // into a failure.
            ret = origin.save() > 0;

            //update relation tables
            updateRelateTables(origin);
        }
        return ret;
    }

    /**
     * 更新关联表
     */
    public void updateRelateTables(Media origin) {
        //update members
        if (!equalArray(like, origin.like)) {
            // Only authors are compared and rewritten; tag links stay as stored. Example: stored
            // likes [A, B] and incoming [B, A] compare equal, so no mapping is touched.
            updateRelateTable(origin, Author.class);
        }
    }

    /**
     * 更新关联表
     */
    public <T extends Model> void updateRelateTable(Media origin, Class<T> table) {
        // storedLikes is the stored list from origin and newLikes is the incoming list. Mapping rows
        // are written against origin, because on this path only origin has a local row id.
        Logger.log(TAG, "updateRelateTable:" + table);
        //Get member array
        Model[] storedLikes = origin.getRelateDataArr(table);
        Model[] newLikes = getRelateDataArr(table);

        // With no incoming likes len stays 0, so nothing is found and every stored author falls
        // into the removal loop.
        int len = 0;
        if (newLikes != null) {
            len = newLikes.length;
        }

        //老数据不为空时，逐个比对新数据
        if (storedLikes != null && storedLikes.length != 0) {
            // Indexes into storedLikes of stored authors that are still present. Any index not
            // recorded here has its mapping removed below.
            List<Integer> existIdList = new ArrayList<Integer>();
            for (int i = 0; i < len; ++i) {
                // A match is found with Author.equals; a matched author keeps its existing link,
                // and its saveAll only refreshes the author row.
                int index = searchArray(storedLikes, newLikes[i]);
                Logger.log(TAG, "searchArray:" + index);

                if (index >= 0) {
                    if (table.equals(Author.class)) {
                        ((Author) newLikes[i]).saveAll();
                    }
                    //记录已存在数据在老数据中的位置
                    existIdList.add(index);
                } else {
                    if (table.equals(Author.class)) {
                        Author storedAuthor = ((Author) newLikes[i]).saveAll();
                        if (storedAuthor != null) {
                            origin.saveSingleMappingTable(storedAuthor);
                        } else {
                            origin.saveSingleMappingTable(newLikes[i]);
                        }
                    }
                }
            }

            //delete some info
            if (storedLikes != null) {
                // Stored authors absent from the incoming list are unlinked and dropped from
                // origin.like; each removal shifts the later entries one place down.
                int removedCount = 0;
                for (int i = 0; i < storedLikes.length; ++i) {
                    if (!existIdList.contains(i)) {
                        Logger.log(TAG, "not_exist_id:" + storedLikes[i].getId());
                        if (table.equals(Author.class)) {
                            origin.deleteSingleMappingTable(storedLikes[i]);
                            // Example: stored [A, B, C] and incoming [B, D]. B is found at index
                            // 1, so existIdList is [1], and D is saved and linked. Then i=0
                            // removes origin.like[0], which is A, and removedCount becomes 1; i=2
                            // removes origin.like[2-1], which is C, leaving [B].
                            origin.like = ArrayUtils.remove(origin.like, i - removedCount);
                            removedCount++;
                        }
                    }
                }
            }
        } else {
            //需要插入的数据已经更新，_like先前没有记录，直接新插入
            for (int i = 0; i < len; ++i) {
                // No stored authors, so each incoming author is saved and linked to origin without
                // any comparison.
                if (table.equals(Author.class)) {
                    Author storedAuthor = ((Author) newLikes[i]).saveAll();
                    if (storedAuthor != null) {
                        origin.saveSingleMappingTable(storedAuthor);
                    } else {
                        origin.saveSingleMappingTable(newLikes[i]);
                    }
                }
            }
        }
    }

    /**
     * 根据关联表的类返回对应的Model数组，用于关联表的相关操作
     */
    private <T extends Model> Model[] getRelateDataArr(Class<T> table) {
        // Only Author maps to an array (like); any other class yields null, which
        // updateRelateTable treats as an empty list.
        Model[] data = null;
        if (table.equals(Author.class)) {
            return like;
        }
        return data;
    }

    /**
     * Rebuilds like and tags from the mapping tables, loading each linked row by its local id;
     * links whose target row is missing are skipped.
     */
    public void queryRelateTables() {
        List<MediaAuthor> mediaAuthorList = getMany(MediaAuthor.class, "media");
        if (mediaAuthorList != null) {
            // The author links are reversed before loading, so like holds them in the reverse of
            // getMany's order, while tags keep getMany's order.
            Collections.reverse(mediaAuthorList);
            List<Author> authorList = new ArrayList<Author>();
            for (MediaAuthor each : mediaAuthorList) {
                if (each != null && each.mAuthor != null) {
                    Author author = new Select().from(Author.class)
                            .where("id = ?", each.mAuthor.getId())
                            .executeSingle();

                    if (author != null) {
                        authorList.add(author);
                    }
                }
            }

            like = authorList.toArray(new Author[authorList.size()]);
        } else {
            // like becomes null only when getMany returns null; an empty list gives an empty array
            // instead.
            like = null;
        }

        List<MediaTag> mediaTagList = getMany(MediaTag.class, "media");
        if (mediaTagList != null) {
            List<Tag> tagList = new ArrayList<Tag>();
            for (MediaTag each : mediaTagList) {
                if (each != null && each.tag != null) {
                    Tag tag = new Select().from(Tag.class)
                            .where("id = ?", each.tag.getId())
                            .executeSingle();
                    if (tag != null) {
                        tagList.add(tag);
                    }
                }
            }
            tags = tagList.toArray(new Tag[tagList.size()]);
        } else {
            tags = null;
        }
    }

    /**
     * 搜索模型T在数组array中的位置
     *
     * @param array 数组
     * @param model 模型
     * @return 模型model在数组array的位置
     */
    private int searchArray(Model[] array, Model model) {
        // Linear scan using each element's equals; returns the first matching index, or -1 when
        // nothing matches or the array is null.
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i].equals(model)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * 比较两个关联成员数组
     */
    private boolean equalArray(Model[] array1, Model[] array2) {
        // Order-insensitive: lengths must match and every element of array1 must occur in array2.
        // [A, B] and [B, A] are equal; duplicates are not counted, so [A, A] and [A, B] also
        // compare equal.
        if (array1 == null && array2 == null) {
            return true;
        } else if (array1 == null && array2 != null) {
            return false;
        } else if (array1 != null && array2 == null) {
            return false;
        } else if (array1.length != array2.length) {
            return false;
        } else {
            for (int i = 0; i < array1.length; ++i) {
                if (!(searchArray(array2, array1[i]) >= 0)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the server ids match and the like arrays compare equal under equalArray; tags
        // and all other fields are ignored. A null or non-Media argument makes the cast or field
        // access throw, which is caught and gives false.
        boolean ret = false;
        try {
            Media other = (Media) o;
            ret = (id == other.id);
            ret = ret & equalArray(like, other.like);
        } catch (Exception ex) {

        }
        return ret;
    }

    @Override
    public String toString() {
        return "Media{" +
                "id=" + getId() +
                ", id=" + id +
                ", type=" + type +
                ", status=" + status +
                ", size=" + size +
                ", photo=" + photo +
                ", video=" + video +
                ", audio=" + audio +
                ", mNetPushMoment=" + (mNetPushMoment == null ? "null" : mNetPushMoment.getId()) +
                ", moment=" + moment +
                ", created=" + created +
                ", localDeleted=" + localDeleted +
                ", like=" + Arrays.toString(like) +
                ", tags=" + Arrays.toString(tags) +
                '}';
    }

    @Override
    public int compareTo(Object another) {
        Media media = (Media) another;

        // Orders by server id ascending; for example ids 3 and 7 give -1, and equal ids give 0.
        if (id < media.id) {
            return -1;
        } else if (id > media.id){
            return 1;
        } else {
            return 0;
        }
    }
}
