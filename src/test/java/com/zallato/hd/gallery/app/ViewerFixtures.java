/*
 * Builds test data for the viewer. loadPhotoMoments writes real JPEG files under the DCIM folder
 * of external storage and wraps each one in a moment holding a single photo. load saves the
 * moments through ActiveAndroid, triggers DataEventBus's reload, and waits until MediaDataStore
 * holds exactly that many entries. forgetStore nulls both singletons' static instance fields, so
 * the old objects are no longer reachable through them. find looks an entry up by media id in the
 * current store.
 */
package com.zallato.hd.gallery.app;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** Moments put straight into the database and loaded into the store, as the gallery does. */
final class ViewerFixtures {
    private ViewerFixtures() {
    }

    /**
     * Forgets the data singletons, as Host.install does, for a test in a sandbox of its own, where
     * Host.install can't run (the native push stand-in loads in one class loader only).
     */
    static void forgetStore() throws Exception {
        // Each class must declare a static field named instance, or getDeclaredField throws.
        for (Class<?> type : new Class<?>[] {MediaDataStore.class, DataEventBus.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Moments 1..count, each with one photo file of its own size (media ids 101..). */
    static void loadPhotoMoments(Application app, int count) throws Exception {
        NetPushMoment[] moments = new NetPushMoment[count];
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            File file = new File(dir, "photo" + i + ".jpg");
            // Widths of 800, 960 and 1120 for i = 1 to 3, all 480 high, so each photo differs in
            // size.
            ImageIO.write(new BufferedImage(640 + 160 * i, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // Moment i gets media id 100 + i, for example 101 for the first.
            moments[i - 1] = photoMoment(i, 100 + i, file.getAbsolutePath());
        }
        load(app, moments);
    }

    static NetPushMoment photoMoment(int id, int mediaId, String path) {
        NetPushMoment moment = new NetPushMoment();
        moment.id = id;
        // Distinct creation times, 1001 onward, one per moment.
        moment.created = 1000 + id;
        moment.slug = "moment" + id;
        Media media = new Media();
        media.id = mediaId;
        media.photo = new PhotoMetadata();
        // The photo id equals the media id.
        media.photo.id = mediaId;
        media.photo.local_origin = path;
        moment.media = new Media[] {media};
        return moment;
    }

    /** Stores the moments and loads them; only these are shown, not the photos that ship with the app. */
    static void load(Application app, NetPushMoment... moments) throws Exception {
        // 3 keeps the bundled photos out of the load; PhotoActivityTest sets 0 to bring them back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_prebuilt_delete", 3).commit();
        for (NetPushMoment moment : moments) {
            for (Media media : moment.media) {
                media.photo.save();
            }
            moment.saveAll();
        }
        final MediaDataStore store = MediaDataStore.getInstance(app);
        DataEventBus.getInstance().reloadMedia();
        // Waits up to 5 s, then throws, so a caller in a @Before fails at once with a clear
        // message.
        if (!Host.runUntil(app, () -> store.getCurrentMedias().size() == moments.length, 5000)) {
            throw new AssertionError("moments not loaded");
        }
    }

    static MediaInfo find(int mediaId) {
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            if (mi.media.id == mediaId) {
                return mi;
            }
        }
        return null;
    }
}
