/*
 * Exercises the persistence layer through three linked tables. Saving assigns row ids and a
 * duplicate unique id is refused with −1. A read follows the references back to their rows, and
 * deleting a referenced row removes the rows that point to it but not the rows they point to.
 */
package com.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The ActiveAndroid replacement, through the tables that GalleryApp registers. */
@RunWith(RobolectricTestRunner.class)
public class ActiveAndroidReplacementTest {

    @Test
    public void savesReadsCascadesAndKeepsUniqueColumns() {
        NetPushMoment moment = new NetPushMoment();
        moment.id = 7;
        moment.slug = "m7";
        // The first row saved in a fresh database gets row id 1.
        assertEquals(Long.valueOf(1), moment.save());

        Media media = new Media();
        media.id = 70;
        media.mNetPushMoment = moment;
        media.localDeleted = false;
        media.photo = new PhotoMetadata();
        media.photo.id = 700;
        media.photo.local_origin = "/sdcard/a.jpg";
        // The photo is saved before the media row, so the media row can store a reference to an
        // existing photo row.
        media.photo.save();
        media.save();

        // The entity's id field is matched through the "mid" column, and getId() answers the row
        // id, which is a different number.
        Media read = new Select().from(Media.class).where("mid = ?", 70).executeSingle();
        assertEquals(media.getId(), read.getId());
        // The moment reference comes back as an object with the same row id and fields as the
        // saved moment.
        assertEquals(moment.getId(), read.mNetPushMoment.getId());
        assertEquals("m7", read.mNetPushMoment.slug);
        assertEquals("/sdcard/a.jpg", read.photo.local_origin);
        // A boolean argument matches the stored false, and true matches nothing.
        assertEquals(1, new Select().from(Media.class).where("local_deleted=?", false).count());
        assertEquals(0, new Select().from(Media.class).where("local_deleted=?", true).count());

        Media twin = new Media();
        twin.id = 70;
        // A second row with the same mid breaks the unique constraint, so save answers −1 instead
        // of throwing.
        assertEquals(Long.valueOf(-1), twin.save());

        new Delete().from(NetPushMoment.class).where("mid=?", 7).execute();
        // Deleting the moment also removes the media row that refers to it.
        assertNull(new Select().from(Media.class).where("mid = ?", 70).executeSingle());
        // The photo the media row referred to stays, so the cascade goes only from the referenced
        // row to the rows that refer to it.
        assertNotNull(new Select().from(PhotoMetadata.class).where("mid = ?", 700).executeSingle());

        List<NetPushMoment> none = new Select().from(NetPushMoment.class).execute();
        // A query on an empty table answers an empty list, not null.
        assertEquals(0, none.size());
    }
}
