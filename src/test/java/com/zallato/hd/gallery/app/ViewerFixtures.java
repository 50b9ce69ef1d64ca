package com.zallato.hd.gallery.app;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** Moments with real photo files, put straight into the database and loaded into the store. */
final class ViewerFixtures {
    private ViewerFixtures() {
    }

    /** Moment ids 1..count, each with one photo, media ids 101.. ; returns once the store holds them. */
    static void loadMoments(Application app, int count) throws Exception {
        // The store and the bus are process-wide singletons: start each test from new ones.
        reset(MediaDataStore.class);
        reset(DataEventBus.class);
        // Only the moments: the photos that ship with the app are marked deleted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_prebuilt_delete", 3).commit();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            File file = new File(dir, "photo" + i + ".jpg");
            BufferedImage image = new BufferedImage(640 + 160 * i, 480, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().setColor(new Color(40 * i, 90, 200));
            image.getGraphics().fillRect(0, 0, image.getWidth(), image.getHeight());
            ImageIO.write(image, "jpg", file);

            NetPushMoment moment = new NetPushMoment();
            moment.id = i;
            moment.created = 1000 + i;
            moment.slug = "family";
            Media media = new Media();
            media.id = 100 + i;
            media.photo = new PhotoMetadata();
            media.photo.id = 100 + i;
            media.photo.local_origin = file.getAbsolutePath();
            media.photo.save();
            moment.media = new Media[] {media};
            moment.saveAll();
        }
        final MediaDataStore store = MediaDataStore.getInstance(app);
        DataEventBus.getInstance().reloadMedia();
        final int expected = count;
        Host.runUntil(app, () -> countMoments(store) == expected, 5000);
    }

    private static int countMoments(MediaDataStore store) {
        int n = 0;
        for (com.zallato.hd.gallery.entity.MediaInfo mi : store.getCurrentMedias()) {
            if (mi.type == com.zallato.hd.gallery.entity.MediaInfo.MediaType.MOMENT) {
                n++;
            }
        }
        return n;
    }

    private static void reset(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
