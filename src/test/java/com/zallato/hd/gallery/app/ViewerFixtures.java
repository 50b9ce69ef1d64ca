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
import com.zallato.hd.gallery.network.service.AppManager;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** Moments put straight into the database and loaded into the store, as the gallery does. */
final class ViewerFixtures {
    private ViewerFixtures() {
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox: each test starts from new ones.
     * Call before Host.install, whose services register with the event bus.
     */
    static void freshSingletons() throws Exception {
        reset(MediaDataStore.class, "instance");
        reset(DataEventBus.class, "instance");
        reset(AppManager.class, "manager");
        reset(EventBus.class, "defaultInstance");
    }

    /** Moments 1..count, each with one photo file of its own size (media ids 101..). */
    static void loadPhotoMoments(Application app, int count) throws Exception {
        NetPushMoment[] moments = new NetPushMoment[count];
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            File file = new File(dir, "photo" + i + ".jpg");
            ImageIO.write(new BufferedImage(640 + 160 * i, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
            moments[i - 1] = photoMoment(i, 100 + i, file.getAbsolutePath());
        }
        load(app, moments);
    }

    static NetPushMoment photoMoment(int id, int mediaId, String path) {
        NetPushMoment moment = new NetPushMoment();
        moment.id = id;
        moment.created = 1000 + id;
        moment.slug = "moment" + id;
        Media media = new Media();
        media.id = mediaId;
        media.photo = new PhotoMetadata();
        media.photo.id = mediaId;
        media.photo.local_origin = path;
        moment.media = new Media[] {media};
        return moment;
    }

    /** Stores the moments and loads them; only these are shown, not the photos that ship with the app. */
    static void load(Application app, NetPushMoment... moments) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_prebuilt_delete", 3).commit();
        for (NetPushMoment moment : moments) {
            for (Media media : moment.media) {
                media.photo.save();
            }
            moment.saveAll();
        }
        final MediaDataStore store = MediaDataStore.getInstance(app);
        DataEventBus.getInstance().reloadMedia();
        Host.runUntil(app, () -> store.getCurrentMedias().size() == moments.length, 5000);
    }

    static MediaInfo find(int mediaId) {
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            if (mi.media.id == mediaId) {
                return mi;
            }
        }
        return null;
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
