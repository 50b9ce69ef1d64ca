package com.zallato.hd.gallery.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The network layer against the backend replacement: sync, votes, reviews, tags, uploads. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg==");

    private Application app;
    private BackendServer server;
    private Store backend;
    private MediaDataStore store;
    private DatabaseManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        backend = server.store();
        backend.addDevice("frame1", "secret", "Frame", "sn1", "1001");
        backend.addUser("phone1", "pw", "Phone");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1")
                .putString(Constants.SP_KEY_TOKEN, backend.issueToken("frame1")).commit();
        Host.install(app);
        store = MediaDataStore.getInstance(app);
        manager = DatabaseManager.getInstance(app);
        manager.registerObservers(app.getContentResolver());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int storedMoments() {
        return new Select().from(NetPushMoment.class).count();
    }

    private int downloadedMedia() {
        int count = 0;
        for (MediaInfo mi : store.queryMedias(new AllFilter())) {
            if (mi.type == MediaInfo.MediaType.MOMENT && new File(mi.media.photo.local_origin).exists()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void syncStoresEveryPageAndALaterChange() {
        for (int i = 1; i <= 40; i++) {
            Store.Moment moment = backend.addMoment("phone1", "moment " + i, "frame1");
            backend.addPhoto(moment, PNG, 2, 2);
            backend.addReview(moment, "phone1", "review " + i, null);
            moment.likes.add("phone1");
        }

        DataEventBus.getInstance().reloadMedia();
        assertTrue(Host.runUntil(app, () -> downloadedMedia() == 40, 60000));
        assertEquals(40, storedMoments());
        NetPushMoment first = new Select().from(NetPushMoment.class).where("description = ?", "moment 1").executeSingle();
        first.queryRelateTables();
        assertEquals("review 1", first.reviews[0].body);
        assertEquals("phone1", first.like[0].username);

        Store.Moment changed = backend.moments.values().iterator().next();
        changed.desc = "changed on the server";
        backend.touch(changed);
        Host.run(app, 1000);
        manager.syncGalleryFromNet(false);
        assertTrue(Host.runUntil(app, () -> new Select().from(NetPushMoment.class)
                .where("description = ?", "changed on the server").count() == 1, 30000));
        assertEquals(40, storedMoments());
    }
}
