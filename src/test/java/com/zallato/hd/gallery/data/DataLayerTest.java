/*
 * Checks the data path from ActiveAndroid tables to MediaDataStore. Moments are saved directly or
 * pushed through DatabaseManager.handlePushMoment, DataEventBus.reloadMedia loads them, and
 * filters query the store. setUp fixes the locale and time zone so month tags read like 2016年3月.
 * It also signs in as frame1, so likes by that user count as favourites, and registers the
 * manager's observers so database changes reach the store. Factory helpers build moments, photos,
 * videos, authors and friends with ids the assertions refer back to. Every wait goes through
 * Host.runUntil because loads and updates finish asynchronously.
 */
package com.zallato.hd.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.data.filter.FavouriteFilter;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.data.filter.VideoFilter;
import com.google.gson.JsonParser;
import com.zallato.hd.gallery.entity.AudioMetaData;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.CommandResp;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Group;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaAuthor;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaTag;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.Role;
import com.zallato.hd.gallery.entity.Source;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.VideoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMessage;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.Comparators;
import com.zallato.hd.remote.data.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** The data layer: the database, DataEventBus's load and MediaDataStore, through DatabaseManager. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Timestamps that fall in March and April 2016 under the Shanghai zone set in setUp, as the
     * month tag check shows.
     */
    private static final long MARCH_2016 = 1457600000L;
    private static final long APRIL_2016 = 1459850000L;

    private Application app;
    private MediaDataStore store;
    private DatabaseManager manager;

    @Before
    public void setUp() throws Exception {
        // Fixed locale and zone, so month names and month boundaries are the same on every
        // machine.
        Locale.setDefault(Locale.CHINA);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        app = RuntimeEnvironment.getApplication();
        // The signed-in account; likes by an author with this username are the frame's own.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1").commit();
        Host.install(app);
        store = MediaDataStore.getInstance(app);
        manager = DatabaseManager.getInstance(app);
        manager.registerObservers(app.getContentResolver());
    }

    static Author author(String username) {
        Author author = new Author();
        author.username = username;
        // Display name differs from username, so the two are not confused.
        author.setDisplayName(username.toUpperCase(Locale.ROOT));
        return author;
    }

    static NetPushMoment moment(int id, long created, Media... media) {
        NetPushMoment moment = new NetPushMoment();
        moment.id = id;
        moment.created = created;
        // modified equals created; an update marks itself newer by raising modified.
        moment.modified = created;
        moment.slug = "moment" + id;
        moment.desc = "desc" + id;
        moment.author = author("phone" + id);
        moment.source = new Source();
        moment.source.type = 1;
        moment.media = media;
        return moment;
    }

    static Media photo(int id) {
        Media media = new Media();
        media.id = id;
        media.photo = new PhotoMetadata();
        media.photo.id = id;
        // Paths only; the data layer does not read these files.
        media.photo.local_origin = "/sdcard/.zallato/photo/" + id;
        return media;
    }

    static Media video(int id) {
        Media media = new Media();
        media.id = id;
        media.video = new VideoMetadata();
        media.video.id = id;
        media.video.localPath = "/sdcard/.zallato/video/" + id;
        return media;
    }

    private MediaInfo find(int mediaId) {
        for (MediaInfo mi : store.queryMedias(new AllFilter())) {
            if (mi.media.id == mediaId) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Drops BUTTON entries, which tag queries append at the end, so lists compare by media id
     * alone.
     */
    private List<Integer> ids(List<MediaInfo> infos) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MediaInfo mi : infos) {
            if (mi.type != MediaInfo.MediaType.BUTTON) {
                ids.add(mi.media.id);
            }
        }
        return ids;
    }

    private void load() {
        DataEventBus.getInstance().reloadMedia();
        // Both lists being non-empty marks the end of the load; the extra 300 ms lets the
        // remaining notifications run.
        assertTrue(Host.runUntil(app, () -> !store.getMonthTags().isEmpty() && !store.getTags().isEmpty(), 10000));
        Host.run(app, 300);
    }

    @Test
    public void loadFillsTheStoreWithMomentsTagsAndMonths() {
        Media liked = photo(11);
        // Liked by frame1, so this photo is a favourite.
        liked.like = new Author[]{author("frame1")};
        Media tagged = photo(21);
        Tag trip = new Tag();
        trip.id = 1;
        trip.name = "trip";
        tagged.tags = new Tag[]{trip};
        // Moment 1 in March holds the liked photo and a video; moment 2 in April holds the tagged
        // photo.
        moment(1, MARCH_2016, liked, video(12)).saveAll();
        moment(2, APRIL_2016, tagged).saveAll();
        AtomicInteger changes = new AtomicInteger();
        // Counts store notifications, so the load is seen to reach listeners.
        store.addListener(changes::incrementAndGet);

        load();

        assertTrue(ids(store.queryMedias(new AllFilter())).containsAll(Arrays.asList(11, 12, 21)));
        assertEquals(Arrays.asList(12), ids(store.queryMedias(new VideoFilter())));
        assertEquals(Arrays.asList(11), ids(store.queryMedias(new FavouriteFilter())));
        List<MediaInfo> inTrip = store.queryMedias(new TagFilter(trip));
        assertEquals(Arrays.asList(21), ids(inTrip));
        // A tag query ends with a BUTTON entry, which ids() drops.
        assertEquals(MediaInfo.MediaType.BUTTON, inTrip.get(inTrip.size() - 1).type);
        List<String> months = new ArrayList<String>();
        for (Tag month : store.getMonthTags()) {
            months.add(month.name);
        }
        assertTrue(months.toString(), months.containsAll(Arrays.asList("2016年3月", "2016年4月")));
        // The tag query and the full query return equal entries for media 21.
        assertEquals(inTrip.get(0), find(21));
        assertTrue(changes.get() > 0);
    }

    @Test
    public void pushedMomentReachesTheStoreAndItsUpdateReplacesIt() {
        load();
        manager.handlePushMoment(moment(5, MARCH_2016, photo(51)), false);
        assertTrue(Host.runUntil(app, () -> find(51) != null, 10000));
        // Entry count before the update, to show the update adds nothing.
        int count = store.queryMedias(new AllFilter()).size();

        NetPushMoment update = moment(5, MARCH_2016, photo(51));
        // A later modified time marks this push as a newer copy of moment 5.
        update.modified = MARCH_2016 + 60;
        update.desc = "changed";
        Review review = new Review();
        review.id = 500;
        review.body = "nice";
        review.user = author("phone9");
        update.reviews = new Review[]{review};
        manager.handlePushMoment(update, false);

        assertTrue(Host.runUntil(app, () -> find(51).reviews != null && find(51).reviews.length == 1, 10000));
        // Same count: the update replaced moment 5's entry rather than adding a second one.
        assertEquals(count, store.queryMedias(new AllFilter()).size());
        assertEquals("changed", find(51).description);
        assertEquals("nice", find(51).reviews[0].body);
        NetPushMoment stored = new Select().from(NetPushMoment.class).where("mid = ?", 5).executeSingle();
        assertEquals(MARCH_2016 + 60, stored.modified);
    }

    @Test
    public void likesAndTagsShowInTheDatabaseAndTheStore() {
        moment(3, MARCH_2016, photo(31), photo(32)).saveAll();
        load();
        MediaInfo info = find(31);

        // voteMedia returns true when it adds a like and false when it takes one away, as the two
        // calls here show.
        assertTrue(manager.voteMedia(info));
        assertTrue(Host.runUntil(app, () -> new Select().from(MediaAuthor.class).count() == 1, 10000));
        assertEquals(Arrays.asList(31), ids(store.queryMedias(new FavouriteFilter())));
        // Marks the entry as already liked by frame1, using the stored Author row, so the next
        // vote removes the like.
        info.mediaLike = new Author[]{author("frame1")};
        info.media.like = new Author[]{new Select().from(Author.class).where("user_name = ?", "frame1").executeSingle()};
        assertFalse(manager.voteMedia(info));
        assertTrue(Host.runUntil(app, () -> new Select().from(MediaAuthor.class).count() == 0, 10000));
        assertTrue(store.queryMedias(new FavouriteFilter()).isEmpty());

        manager.createTag("家庭");
        // Two tags: the new one plus the one already present after the load.
        assertTrue(Host.runUntil(app, () -> store.getTags().size() == 2, 10000));
        Tag family = store.getTags().get(0);
        // The name is kept in an encoded form rather than the text passed in, and later calls take
        // this encoded name.
        assertEquals("%E5%AE%B6%E5%BA%AD", family.name);

        manager.moveMediaIntoTag(Arrays.asList(info.media, find(32).media), family.name);
        assertTrue(Host.runUntil(app, () -> ids(store.queryMedias(new TagFilter(family))).size() == 2, 10000));
        assertEquals(2, new Select().from(MediaTag.class).count());
        // A pause so each change settles before the next one starts.
        Host.run(app, 300);

        manager.removeMediaFromTag(Arrays.asList(info.media), family.name);
        assertTrue(Host.runUntil(app, () -> ids(store.queryMedias(new TagFilter(family))).equals(Arrays.asList(32)), 10000));
        assertEquals(1, new Select().from(MediaTag.class).count());
        Host.run(app, 300);

        manager.renameTag(family, "旅行");
        assertTrue(Host.runUntil(app, () -> new Select().from(Tag.class).where("name = ?", "%E6%97%85%E8%A1%8C").count() == 1, 10000));
        assertEquals("%E6%97%85%E8%A1%8C", find(32).media.tags[0].name);
        // The filter built from the old family object still finds media 32 after the rename.
        assertEquals(Arrays.asList(32), ids(store.queryMedias(new TagFilter(family))));
        Host.run(app, 500);

        manager.deleteTag(family);
        // Deleting the tag removes its Tag row and, below, every MediaTag link, but media 32
        // itself stays.
        assertTrue(Host.runUntil(app, () -> new Select().from(Tag.class).count() == 0, 10000));
        assertTrue(Host.runUntil(app, () -> store.getTags().size() == 1, 10000));
        assertEquals(0, new Select().from(MediaTag.class).count());
        assertNull(store.hasTag(family.name) ? family : null);
        assertNotNull(find(32));
    }

    static Friend friend(String username, String role) {
        Friend friend = new Friend();
        friend.username = username;
        friend.role = new Role();
        friend.role.name = role;
        return friend;
    }

    @Test
    public void serverUpdatesKeepTheirRowsAndLinks() {
        Media liked = photo(71);
        // Four likes stored at first.
        liked.like = new Author[]{author("a"), author("b"), author("c"), author("d")};
        moment(7, MARCH_2016, liked).saveAll();
        load();
        NetPushMoment update = moment(7, MARCH_2016, photo(71));
        update.modified = MARCH_2016 + 60;
        update.media[0].like = new Author[]{author("b")};
        manager.handlePushMoment(update, false);
        // The update's like list replaces the stored links: four become one.
        assertTrue(Host.runUntil(app, () -> new Select().from(MediaAuthor.class).count() == 1, 10000));
        assertEquals("b", new Select().from(MediaAuthor.class).<MediaAuthor>executeSingle().mAuthor.username);

        // the media sent again without its photo keeps its row
        Media bare = new Media();
        bare.id = 71;
        // saveAll succeeds even with no photo set.
        assertTrue(bare.saveAll());
        Media stored = new Select().from(Media.class).where("mid = ?", 71).executeSingle();
        assertNotNull(stored);
        assertNull(stored.photo);

        NetPushMoment noSource = moment(8, APRIL_2016, photo(81));
        // A moment with no source still saves, and its media is stored.
        noSource.source = null;
        assertTrue(noSource.saveAll());
        assertNotNull(new Select().from(Media.class).where("mid = ?", 81).executeSingle());

        friend("mum", "mother").saveAll();
        // Saving a friend again under the same username replaces the role: one Role row remains,
        // holding the second name.
        friend("mum", "grandmother").saveAll();
        Friend mum = new Select().from(Friend.class).where("user_name = ?", "mum").executeSingle();
        assertEquals("grandmother", mum.role.name);
        assertEquals(1, new Select().from(Role.class).count());
    }

    @Test
    public void equalEntitiesHashAndSortAlike() throws Exception {
        List<Author> authors = new ArrayList<Author>(Arrays.asList(author("c"), author("a"), author("b"), author("a")));
        // Authors sort by username and keep duplicates.
        Collections.sort(authors);
        List<String> names = new ArrayList<String>();
        for (Author author : authors) {
            names.add(author.username);
        }
        assertEquals(Arrays.asList("a", "a", "b", "c"), names);
        MediaInfo info = new MediaInfo();
        info.media = photo(1);
        // Comparing an entry with itself gives 0.
        assertEquals(0, new Comparators.MediaInfoComparator().compare(info, info));
        Author stored = author("a");
        stored.save();
        // A saved author is found in a set by an unsaved one with the same username, so equals and
        // hashCode agree across saved and unsaved copies.
        assertTrue(new HashSet<Author>(Arrays.asList(stored)).contains(author("a")));
        AudioMetaData voice = new AudioMetaData();
        voice.id = 5;
        voice.save();
        AudioMetaData same = new AudioMetaData();
        same.id = 5;
        // Audio metadata matches by id alone.
        assertTrue(new HashSet<AudioMetaData>(Arrays.asList(voice)).contains(same));

        Group group = new Group();
        group.slug = "g";
        group.name = "G";
        // A group equals neither its slug string nor an empty group.
        assertFalse(group.equals("g"));
        assertFalse(group.equals(new Group()));

        CommandResp resp = new CommandResp();
        // With resp set to a plain string, a missing key gives null, false and -1.
        resp.resp = "busy";
        assertNull(resp.getStringValue("k"));
        assertFalse(resp.getBoolValue("k"));
        assertEquals(-1, resp.getIntValue("k"));

        NetPushMessage message = new NetPushMessage();
        message.type = NetPushMessage.MSG_USER_DEVICE_BINDING;
        message.custom_content = JsonParser.parseString("{\"confirm_url\":\"u\"}").getAsJsonObject();
        // Round-trips the message through Java serialization; custom_content, a Gson JsonObject,
        // must come back equal.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(message);
        NetPushMessage read = (NetPushMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(message.type, read.type);
        assertEquals(message.custom_content, read.custom_content);
    }
}
