/*
 * Drives the app's network layer under Robolectric against an in-process BackendServer, whose
 * Store the tests both seed and inspect directly. Each test seeds the Store and starts work
 * through DataEventBus, DatabaseManager or an AppManager command. It then polls with Host.runUntil
 * until the local ActiveAndroid tables or the Store show the result, and fails if the time limit
 * passes first. setUp must register the device, save its account name and issued token, and
 * install Host before the singletons are fetched, so every request goes out as frame1.
 */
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

import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.UploadMomentInfo;
import com.zallato.hd.gallery.entity.net.BusinessAd;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.gallery.network.request.CreateReviewForMomentRequest;
import com.zallato.hd.gallery.network.request.CreateVoteForMediaRequest;
import com.zallato.hd.gallery.network.request.UpdateTagNameRequest;
import com.zallato.hd.gallery.network.service.AppManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The network layer against the backend replacement: sync, votes, reviews, tags, uploads. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Image bytes used for every seeded photo and ad; the width and height are passed separately
     * wherever they are needed.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg==");

    /**
     * Every field is reassigned in setUp for each test; only server needs an explicit stop in
     * tearDown.
     */
    private Application app;
    private BackendServer server;
    private Store backend;
    private MediaDataStore store;
    private DatabaseManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A server is started per test on port 80 and stopped in tearDown, so each test seeds its
        // own accounts and content.
        server = BackendServer.start(80);
        backend = server.store();
        backend.addDevice("frame1", "secret", "Frame", "sn1", "1001");
        backend.addUser("phone1", "pw", "Phone");
        // The token comes from the Store itself, so the credentials saved here are ones the server
        // accepts; commit writes synchronously, so they are in place before Host.install runs.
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

    /**
     * Counts locally persisted moment rows, whether or not their files have finished downloading.
     */
    private int storedMoments() {
        return new Select().from(NetPushMoment.class).count();
    }

    /**
     * Only MOMENT media whose origin file exists on disk are counted, so this number rises as
     * downloads complete rather than when rows appear.
     */
    private int downloadedMedia() {
        int count = 0;
        for (MediaInfo mi : store.queryMedias(new AllFilter())) {
            if (mi.type == MediaInfo.MediaType.MOMENT && new File(mi.media.photo.local_origin).exists()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Forty moments, each with one photo, one review and one like from phone1, so the first sync
     * must bring back all forty with their related data.
     */
    @Test
    public void syncStoresEveryPageAndALaterChange() {
        for (int i = 1; i <= 40; i++) {
            Store.Moment moment = backend.addMoment("phone1", "moment " + i, "frame1");
            backend.addPhoto(moment, PNG, 2, 2);
            backend.addReview(moment, "phone1", "review " + i, null);
            moment.likes.add("phone1");
        }

        DataEventBus.getInstance().reloadMedia();
        // Waits up to 60 s for all forty files; the row count checked next must also be exactly
        // 40, which catches duplicated moments.
        assertTrue(Host.runUntil(app, () -> downloadedMedia() == 40, 60000));
        assertEquals(40, storedMoments());
        NetPushMoment first = new Select().from(NetPushMoment.class).where("description = ?", "moment 1").executeSingle();
        // Loads the related review and like rows into the arrays read by the two assertions below.
        first.queryRelateTables();
        assertEquals("review 1", first.reviews[0].body);
        assertEquals("phone1", first.like[0].username);

        // Any moment from the Store's map will do; touch is called after editing desc so the Store
        // registers the modification before the second sync.
        Store.Moment changed = backend.moments.values().iterator().next();
        changed.desc = "changed on the server";
        backend.touch(changed);
        // Lets pending work run for 1000 ms before syncGalleryFromNet(false) is started.
        Host.run(app, 1000);
        manager.syncGalleryFromNet(false);
        // The new description must appear exactly once while the total stays 40, showing the later
        // sync updated an existing row instead of inserting another.
        assertTrue(Host.runUntil(app, () -> new Select().from(NetPushMoment.class)
                .where("description = ?", "changed on the server").count() == 1, 30000));
        assertEquals(40, storedMoments());
    }

    /**
     * Callers seed exactly one photo first; the wait requires exactly one downloaded moment file,
     * and the first queried media is returned.
     */
    private MediaInfo loadOne() {
        DataEventBus.getInstance().reloadMedia();
        assertTrue(Host.runUntil(app, () -> downloadedMedia() == 1, 30000));
        return store.queryMedias(new AllFilter()).get(0);
    }

    @Test
    public void votesReviewsAndTagsReachTheServer() {
        Store.Moment moment = backend.addMoment("phone1", "moment", "frame1");
        Store.Media media = backend.addPhoto(moment, PNG, 2, 2);
        MediaInfo info = loadOne();

        manager.voteMedia(info);
        // The vote is applied to the same Store.Media object held here, so its likes set can be
        // polled directly.
        assertTrue(Host.runUntil(app, () -> media.likes.contains("frame1"), 10000));

        // The review is recorded with frame1 as its author, matching the account whose token is
        // stored in setUp.
        AppManager.getInstance(app).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST,
                new CreateReviewForMomentRequest(moment.id, "well done")));
        assertTrue(Host.runUntil(app, () -> !moment.reviews.isEmpty(), 10000));
        assertEquals("well done", moment.reviews.get(0).body);
        assertEquals("frame1", moment.reviews.get(0).user);

        manager.createTag("trip");
        // Two local tags are expected once trip exists, and entry 0 is the Tag later renamed and
        // deleted.
        assertTrue(Host.runUntil(app, () -> store.getTags().size() == 2, 10000));
        Tag trip = store.getTags().get(0);
        manager.moveMediaIntoTag(Arrays.asList(info.media), "trip");
        assertTrue(Host.runUntil(app, () -> backend.tags("frame1").containsKey("trip")
                && backend.tags("frame1").get("trip").media.contains(media.id), 10000));
        // The rename is sent both as a raw UpdateTagNameRequest and through renameTag; the
        // assertions need holiday to exist and to be the only key left.
        AppManager.getInstance(app).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST,
                new UpdateTagNameRequest("trip", "holiday")));
        manager.renameTag(trip, "holiday");
        assertTrue(Host.runUntil(app, () -> backend.tags("frame1").containsKey("holiday"), 10000));
        assertEquals("[holiday]", backend.tags("frame1").keySet().toString());
        // Deletes using the same Tag object captured before the rename.
        manager.deleteTag(trip);
        assertTrue(Host.runUntil(app, () -> backend.tags("frame1").isEmpty(), 10000));
    }

    @Test
    public void audioCommentBecomesAnAudioReview() throws Exception {
        Store.Moment moment = backend.addMoment("phone1", "moment", "frame1");
        // The file holds a short text marker so the server's stored bytes can be compared back
        // exactly.
        File voice = new File(app.getFilesDir(), "voice.amr");
        Files.write(voice.toPath(), "#!AMR voice".getBytes("UTF-8"));
        UploadMomentInfo upload = new UploadMomentInfo();
        upload.mUploadInfoList.add(new UploadInfo(voice.getPath(), UploadInfo.MEDIA_TYPE_AUDIO_COMMENT));
        upload.mUploadMomentType = UploadMomentInfo.UPLOAD_COMMENT_TYPE_AUDIO;
        // The body names the target moment and the file's MD5 key from genFileMd5Key; the
        // assertions expect the review to carry that same key and the server to store the file
        // under it.
        upload.mLastBodyStr = "mid=" + moment.id + "&audio=" + CommonUtils.genFileMd5Key(voice.getPath());

        AppManager.getInstance(app).action(new AppManager.Cmd(AppManager.CMD_UPLOAD_FILE_REQUEST, upload));

        assertTrue(Host.runUntil(app, () -> !moment.reviews.isEmpty(), 30000));
        assertEquals(CommonUtils.genFileMd5Key(voice.getPath()), moment.reviews.get(0).audioKey);
        assertEquals("#!AMR voice", new String(backend.file(moment.reviews.get(0).audioKey), "UTF-8"));
    }

    @Test
    public void contactsAdsAndMusicAreStored() {
        // Two contacts, one ad and fourteen songs are seeded; all three loads start before a
        // single combined wait on the three table counts.
        backend.addUser("phone2", "pw", "Phone 2");
        backend.addContact("frame1", "phone1");
        backend.addContact("frame1", "phone2");
        backend.addAd("wojia", "VGA1920*1080", PNG, "png", 5);
        for (int i = 1; i <= 14; i++) {
            backend.addMusic("song " + i, ("music " + i).getBytes(), "mp3");
        }

        manager.syncContacts();
        manager.requestBusinessAd();
        manager.loadBusinessMusic();

        assertTrue(Host.runUntil(app, () -> new Select().from(Friend.class).count() == 2
                && new Select().from(BusinessAd.class).count() == 1
                && new Select().from(Music.class).count() == 14, 30000));
        BusinessAd ad = new Select().from(BusinessAd.class).executeSingle();
        // Row counts alone are not enough; the ad file and one song file must also exist at their
        // stored paths.
        assertTrue(new File(ad.path).exists());
        Music music = new Select().from(Music.class).where("name = ?", "song 13").executeSingle();
        assertTrue(new File(music.path).exists());
    }

    @Test
    public void aRefusedTokenRunsTheFailurePath() {
        // With frame1's tokens revoked, the vote request is refused, and Failures collects the
        // events posted on the default bus.
        backend.revokeTokens("frame1");
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);

        AppManager.getInstance(app).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST,
                new CreateVoteForMediaRequest(1, 2, 1)));

        // Exactly one failure event for the vote is required, and the last NetStatusEvent must
        // carry status 403.
        assertTrue(Host.runUntil(app, () -> failures.votes == 1, 10000));
        assertEquals(403, failures.status.getNetStatus().status_code);
    }

    /**
     * Subscribes through greenrobot's onEvent naming: status keeps the most recent NetStatusEvent,
     * and votes counts FailCreateVoteForMedia events.
     */
    public static class Failures {
        AppEvent.NetStatusEvent status;
        int votes;

        public void onEvent(AppEvent.NetStatusEvent event) {
            status = event;
        }

        public void onEvent(AppEvent.FailCreateVoteForMedia event) {
            votes++;
        }
    }
}
