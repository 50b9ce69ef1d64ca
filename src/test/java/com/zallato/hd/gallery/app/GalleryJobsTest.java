/*
 * Drives the gallery's main screen end to end with key events, against a BackendServer on port 80.
 * setUp seeds its Store with a device, a user and two moments: April with four photos, two of them
 * liked, and March with a photo and a video. Each test presses D-pad keys through press and then
 * waits with waitFor on the screen, the local ActiveAndroid tables or the Store. Server-side
 * effects are read through requested and serverTag, which hold the Store's lock while reading.
 * tearDown stops the server so the next test can bind the same port.
 */
package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.widget.ListView;
import android.os.Looper;
import android.os.Environment;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonParser;
import com.zallato.gallery.SSPushConst;
import com.zallato.gallery.SSPushMsg;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.MediaScannerShadow;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.Start;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaAuthor;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaTag;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.glui.app.ActivePage;
import com.zallato.hd.glui.app.AlbumListPage;
import com.zallato.hd.glui.app.AllPhotosPage;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;
import com.zallato.hd.slideshow.PhotoCarousel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The main screen's jobs, run with D-pad keys against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = MediaScannerShadow.class)
public class GalleryJobsTest {
    /**
     * Image bytes used for every seeded photo and for both parts of the seeded video; addPhoto
     * gets them with a size of 2 by 2.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg==");

    Application app;
    BackendServer server;
    Store backend;
    /**
     * The seeded moments are kept so tests can look up media ids by index, change likes on the
     * server side, or delete a moment there.
     */
    Store.Moment april;
    Store.Moment march;
    /**
     * Kept so a test can pause, stop and destroy the first activity rather than only finish it.
     */
    ActivityController<GalleryActivity> controller;
    GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // port 80 may be held for a while by another run on this machine
        for (long end = System.currentTimeMillis() + 300000; server == null; ) {
            try {
                server = BackendServer.start(80);
            } catch (java.net.BindException e) {
                // A bind failure ends setUp only after the five-minute deadline; until then it
                // sleeps 100 ms and tries again, and the loop stops once server is set.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        backend = server.store();
        // RemoteService signs in as the account of this device's serial number
        backend.addDevice("frame1", "pw", "Frame", Build.SERIAL, "80000001");
        backend.addUser("alice", "pw", "Alice");
        april = backend.addMoment("alice", "april", "frame1");
        april.created = GalleryScreenTest.APRIL_2016;
        for (int i = 0; i < 4; i++) {
            backend.addPhoto(april, PNG, 2, 2);
        }
        // Both of the first two April photos are liked by frame1, and the second also by alice, so
        // the Favourites filter shows those two and unliking them as frame1 leaves alice's like.
        april.media.get(0).likes.add("frame1");
        april.media.get(1).likes.add("alice");
        april.media.get(1).likes.add("frame1");
        march = backend.addMoment("alice", "march", "frame1");
        march.created = GalleryScreenTest.MARCH_2016;
        backend.addPhoto(march, PNG, 2, 2);
        backend.addVideo(march, PNG, PNG, 3);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_prebuilt_delete", 3).commit();
        Host.install(app);
        controller = Robolectric.buildActivity(GalleryActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Every test starts from the all-photos page holding all six seeded media: four from April
        // and two from March.
        waitFor(() -> top() instanceof AllPhotosPage && top().getItemCount() == 6);
        Host.run(app, 500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void waitFor(BooleanSupplier condition) {
        // The failure message carries the screen description and the server's request log, so a
        // timed-out wait shows both the UI and what reached the backend.
        assertTrue(Start.describe(activity) + backend.requestLog, Host.runUntil(app, condition, 20000));
    }

    ActivePage top() {
        return activity.getStateManager().getTopState();
    }

    /** A key as the window gets it: what the activity leaves unused moves the focus, as Android does. */
    void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            View focused = activity.getWindow().getDecorView().findFocus();
            // Only the four D-pad codes map to a focus direction; any other key gets 0 and never
            // moves focus here.
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            // Focus moves only when the activity returned false for the key and a view exists in
            // that direction, so a handler that returns true keeps focus wherever it put it.
            if (!used && direction != 0 && focused != null && focused.focusSearch(direction) != null) {
                focused.focusSearch(direction).requestFocus(direction);
            }
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            Host.run(app, 300);
        }
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Enter on the dialog's focused button. */
    void enterInDialog() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.run(app, 300);
    }

    void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.run(app, 300);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.top_panel_title)).getText().toString();
    }

    /**
     * Entries of type BUTTON are skipped, so the list holds only real media ids in display order.
     */
    List<Integer> shown() {
        List<Integer> ids = new ArrayList<Integer>();
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            if (mi.type != MediaInfo.MediaType.BUTTON) {
                ids.add(mi.media.id);
            }
        }
        return ids;
    }

    int id(Store.Moment moment, int index) {
        return moment.media.get(index).id;
    }

    Set<Integer> serverTag(String name) {
        // The tag's ids are copied while the lock is held, so later assertions see a snapshot;
        // null means device frame1 has no tag with that name.
        synchronized (backend) {
            Store.Tag tag = backend.tags("frame1").get(name);
            return tag == null ? null : new java.util.HashSet<Integer>(tag.media);
        }
    }

    @Test
    public void editDockDeletesTwoPhotosFromGridFilesAndDatabase() {
        List<Integer> before = shown();
        Media first = new Select().from(Media.class).where("mid = ?", before.get(0)).executeSingle();
        assertTrue(new File(first.photo.local_origin).exists());

        // A opens the edit dock. Enter selects the focused first item, Right moves to the second
        // and Enter selects it too.
        press(KeyEvent.KEYCODE_A);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_list_panel).getVisibility());
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals("已选择 2 项", title());
        // Two Lefts leave the grid for the dock's delete button.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.findViewById(R.id.edit_delete).isFocused());
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("确定删除这 2 项吗？", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        enterInDialog();

        waitFor(() -> top().getItemCount() == 4);
        // The first two media are gone and the other four keep their order.
        assertEquals(before.subList(2, 6), shown());
        assertFalse(new File(first.photo.local_origin).exists());
        // The deleted rows stay in the table, marked local_deleted, instead of being removed.
        waitFor(() -> new Select().from(Media.class).where("local_deleted = ?", true).count() == 2);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.edit_list_panel).getVisibility());
    }

    @Test
    public void unlikedInFavouritesLeaveFavouritesHereOnTheServerAndAfterARestart() throws Exception {
        // Left to the filter list, Down to its Favourites entry, Right back to the grid, which
        // then holds only the two photos frame1 liked.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> shown().size() == 2 && shown().containsAll(List.of(id(april, 0), id(april, 1))));

        press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        // In Favourites the dock's button reads as remove, so confirming it unlikes the two photos
        // rather than deleting them.
        assertEquals("移除", ((TextView) activity.findViewById(R.id.edit_delete)).getText().toString());
        press(KeyEvent.KEYCODE_ENTER);
        enterInDialog();

        waitFor(() -> shown().isEmpty());
        waitFor(() -> {
            synchronized (backend) {
                return april.media.get(0).likes.isEmpty() && april.media.get(1).likes.equals(List.of("alice"));
            }
        });
        // alice's like stays
        waitFor(() -> new Select().from(MediaAuthor.class).count() == 1);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        // A new activity over a fresh Host checks that the unlikes were kept locally: Favourites
        // stays empty after the restart.
        activity.finish();
        Host.install(app);
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().windowFocusChanged(true).get();
        waitFor(() -> top() instanceof AllPhotosPage && top().getItemCount() == 6);
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.run(app, 500);
        assertEquals(List.of(), shown());
    }

    @Test
    public void newAlbumTakesPickedPhotosAndGivesOneBack() {
        // Up to the tab row, Right twice to the custom-album tab, Down into its grid; Enter on the
        // focused tile opens the new-album dialog.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        ((EditText) dialog().findViewById(R.id.album_name_edit)).setText("家庭");
        click(dialog(), R.id.new_album_send_button);
        waitFor(() -> top().getItemCount() == 2 && serverTag("%E5%AE%B6%E5%BA%AD") != null);

        // the empty album picks from all photos, with the dock confirming
        press(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> activity.findViewById(R.id.edit_list_panel).getVisibility() == View.VISIBLE);
        assertEquals("确定", ((TextView) activity.findViewById(R.id.edit_delete)).getText().toString());
        // Picks the first two photos, moves left twice to the dock's confirm button and presses
        // Enter.
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        // Two MediaTag rows: one per picked photo.
        waitFor(() -> top() instanceof AlbumListPage && new Select().from(MediaTag.class).count() == 2);
        waitFor(() -> java.util.Set.of(id(april, 0), id(april, 1)).equals(serverTag("%E5%AE%B6%E5%BA%AD")));

        // in the album: its photos and the "new" tile; one photo removed here and on the server
        press(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> top().getItemCount() == 3);
        assertEquals("家庭", title());
        // Selects the first photo in the album, moves to the dock, removes it and confirms; only
        // the second April photo stays, locally and on the server.
        press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        enterInDialog();
        waitFor(() -> shown().equals(List.of(id(april, 1))));
        waitFor(() -> java.util.Set.of(id(april, 1)).equals(serverTag("%E5%AE%B6%E5%BA%AD")));
        assertEquals(1, new Select().from(MediaTag.class).count());

        // The first Back ends edit mode, as in the delete test, and the second pops the album,
        // leaving a stack of one page.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(top() instanceof AlbumListPage);
        assertEquals(1, activity.getStateManager().getStateCount());
    }

    @Test
    public void customAlbumIsRenamedUnlessEmptyOrTakenThenDeleted() {
        // The albums are made through DatabaseManager rather than the UI; the tag count rises from
        // 1 to 2 and then 3, so one tag was already there.
        DatabaseManager manager = DatabaseManager.peekInstance();
        manager.createTag("家庭");
        waitFor(() -> MediaDataStore.getInstance().getTags().size() == 2);
        manager.createTag("旅行");
        waitFor(() -> MediaDataStore.getInstance().getTags().size() == 3);
        Media photo = new Select().from(Media.class).where("mid = ?", id(april, 0)).executeSingle();
        // One photo goes into the first album so the rename must carry it to the new name.
        manager.moveMediaIntoTag(List.of(photo), "%E5%AE%B6%E5%BA%AD");
        waitFor(() -> serverTag("%E5%AE%B6%E5%BA%AD") != null);

        // To the custom-album grid, A for edit, Enter selects the first album, then Left and Down
        // reach the rename button.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.edit_rename).isFocused());
        press(KeyEvent.KEYCODE_ENTER);
        Dialog rename = dialog();
        EditText name = (EditText) rename.findViewById(R.id.album_name_edit);
        // A blank name and a name already taken are each refused with a toast while the dialog
        // stays open; only the new name closes it.
        name.setText(" ");
        click(rename, R.id.new_album_send_button);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("旅行");
        click(rename, R.id.new_album_send_button);
        assertEquals("相簿名称已存在", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        name.setText("老家");
        click(rename, R.id.new_album_send_button);
        assertFalse(rename.isShowing());
        waitFor(() -> serverTag("%E8%80%81%E5%AE%B6") != null);
        // After the rename the server holds the photo under the new key and has dropped the old
        // one, and the local Tag table and MediaDataStore know the new key.
        assertEquals(Set.of(photo.id), serverTag("%E8%80%81%E5%AE%B6"));
        assertNull(serverTag("%E5%AE%B6%E5%BA%AD"));
        assertEquals(1, new Select().from(Tag.class).where("name = ?", "%E8%80%81%E5%AE%B6").count());
        assertTrue(MediaDataStore.getInstance().hasTag("%E8%80%81%E5%AE%B6"));

        // Selects the album again, moves to the dock's delete button and opens the one-album
        // confirmation.
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        assertEquals("确定删除这 1 个相簿吗？", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        enterInDialog();
        waitFor(() -> top().getItemCount() == 2 && serverTag("%E8%80%81%E5%AE%B6") == null);
        assertEquals(0, new Select().from(Tag.class).where("name = ?", "%E8%80%81%E5%AE%B6").count());
    }

    @Test
    public void settingsPanelOpensItsScreensAboutAndUpgrade() {
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) {
            // PhotoActivity, started at launch
        }
        // Left to the filter list and three Downs past its entries reach tool_button, which shows
        // the settings panel.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.tool_button).isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());

        // Each Right along the settings row and Enter starts the next screen: bind QR code, friend
        // list, music. Down reaches the guide, and Lefts then reach about and upgrade.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals(BindQrCodeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals(FriendListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals(MusicListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(GuideActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        assertEquals("版本 v1.0", ((TextView) dialog().findViewById(R.id.about_version)).getText().toString());
        dialog().dismiss();
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        assertEquals("正在检测升级…", ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.findViewById(R.id.tool_button).isFocused());
    }

    @Test
    public void backAtTheTopAsksToQuitAndQuitEndsTheActivity() {
        // The first Back opens the quit dialog with its quit button focused; cancel closes it and
        // leaves the activity running.
        press(KeyEvent.KEYCODE_BACK);
        Dialog quit = dialog();
        assertTrue(quit.isShowing());
        assertTrue(quit.findViewById(R.id.btn_quit).isFocused());
        click(quit, R.id.btn_cancel);
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        SecurityManager previous = System.getSecurityManager();
        // The quit button ends in System.exit; this manager turns the exit into a
        // SecurityException carrying the status and allows every other permission, so the test
        // survives and checks for status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog().findViewById(R.id.btn_quit).performClick();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even if the click throws something else.
            System.setSecurityManager(previous);
        }
        // finish must have been called before the exit.
        assertTrue(activity.isFinishing());
    }

    /**
     * True only if every given "METHOD path -> status" line is in the log.
     */
    boolean requested(String... requests) {
        synchronized (backend) {
            return backend.requestLog.containsAll(List.of(requests));
        }
    }

    Store.Moment addMoment(String desc) {
        // Added under the Store's lock, as the other helpers read and write it.
        synchronized (backend) {
            Store.Moment moment = backend.addMoment("alice", desc, "frame1");
            backend.addPhoto(moment, PNG, 2, 2);
            return moment;
        }
    }

    @Test
    public void tokenConnectivityAndPeriodicSyncsBringTheServersChanges() {
        Store.Moment may = addMoment("may");
        // A token-invalidated broadcast starts a full sync: the new moment appears, and contacts,
        // ads and music are fetched.
        app.sendBroadcast(new Intent("com.zenlevan.pad.token_invalidated"));
        waitFor(() -> shown().contains(id(may, 0)) && requested("GET /user/frame1/contact -> 200",
                "GET /business/ad -> 200", "GET /business/music -> 200"));

        Store.Moment june = addMoment("june");
        // The log is cleared so the connectivity broadcast must send the same three requests
        // again.
        synchronized (backend) {
            backend.requestLog.clear();
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shown().contains(id(june, 0)) && requested("GET /user/frame1/contact -> 200",
                "GET /business/ad -> 200", "GET /business/music -> 200"));

        // three minutes on, the periodic sync finds a moment removed on the server
        int gone = id(march, 0);
        backend.deleteMoment(march.id);
        // Moves the main looper's clock three minutes, which is enough for the periodic sync to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(() -> !shown().contains(gone));
        waitFor(() -> new Select().from(NetPushMoment.class).where("mid = ?", march.id).count() == 0);

        // the closed gallery syncs no more
        controller.pause().stop().destroy();
        Host.run(app, 500);
        synchronized (backend) {
            backend.requestLog.clear();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        Host.run(app, 1000);
        synchronized (backend) {
            assertFalse(backend.requestLog.toString(), backend.requestLog.toString().contains("/device/moment"));
        }
    }

    @Test
    public void refusedVoteIsSentAgainAndAMomentGoneFromTheServerIsDeleted() {
        // With its tokens revoked, frame1's unlike vote is refused with 403.
        backend.revokeTokens("frame1");
        // Favourites, then A, Enter selects the first liked photo, Left to the dock, Enter to
        // remove, and the dialog is confirmed.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER);
        enterInDialog();
        waitFor(() -> requested("POST /media/vote -> 403"));
        // A fresh token is stored and ten seconds of looper time pass, so the refused vote is sent
        // again and succeeds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_TOKEN, backend.issueToken("frame1")).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> {
            synchronized (backend) {
                return april.media.get(0).likes.isEmpty();
            }
        });
        // the vote's success fetches its moment again
        waitFor(() -> requested("GET /moment/" + april.id + " -> 200"));

        // The moment is deleted on the server before a vote success is posted for it, so the
        // refetch gets 404 and the app drops the moment from the screen and the table.
        backend.deleteMoment(march.id);
        EventBus.getDefault().post(new AppEvent.SucCreateVoteForMedia(march.id, id(march, 0), 1));
        waitFor(() -> requested("GET /moment/" + march.id + " -> 404"));
        waitFor(() -> !shown().contains(id(march, 0)));
        waitFor(() -> new Select().from(NetPushMoment.class).where("mid = ?", march.id).count() == 0);
    }

    @Test
    public void localMediaFollowPhotoUpdateUnmountAndMount() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File camera = new File(storage, "DCIM/Camera");
        camera.mkdirs();
        // Two local image files appear in DCIM/Camera; after the photo-update broadcast the grid
        // grows from 6 to 8 items and the filter list from 3 to 4 entries.
        Files.write(new File(camera, "a.png").toPath(), PNG);
        Files.write(new File(camera, "b.png").toPath(), PNG);
        ListView buddies = (ListView) activity.findViewById(R.id.buddy_list);

        app.sendBroadcast(new Intent("com.zallato.launcher.photoupdate"));
        waitFor(() -> top().getItemCount() == 8 && buddies.getAdapter().getCount() == 4);
        // Down three times from the filter list reaches the new entry, whose grid shows the two
        // local files; three Ups go back to all photos.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> top().getItemCount() == 2);
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> top().getItemCount() == 8);

        // On unmount the two local files and their filter entry go away, and they stay away after
        // another wait.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(storage)));
        waitFor(() -> top().getItemCount() == 6 && buddies.getAdapter().getCount() == 3);
        Host.run(app, 1000);
        assertEquals(6, top().getItemCount());

        // mounted again, the photo scan a second on (DCIM and the folders in it) brings them back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        waitFor(() -> top().getItemCount() == 8 && buddies.getAdapter().getCount() == 4);
        // The scanner was asked for the camera folder and never for a null path.
        assertTrue(MediaScannerShadow.scanned.contains(camera.getPath()));
        assertFalse(MediaScannerShadow.scanned.contains(null));
    }

    /** The phone's display control, pushed as the push service hands it on; waits for the frame's answer. */
    void displayControl(int slideNum, int slideMode) {
        String message = backend.remoteActionMessage("frame1", "display_control", "brightness=100&auto_brightness=false"
                + "&timeout=60&slide_num=" + slideNum + "&slide_time=6&slide_mode=" + slideMode
                + "&font_size=1.0&auto_background_light=false", null);
        // The reply is matched to this action by the token from the message's custom_content.
        String token = JsonParser.parseString(message).getAsJsonObject()
                .getAsJsonObject("custom_content").get("token").getAsString();
        app.sendBroadcast(new Intent(SSPushConst.ACTION_RECEIVE_PUSH_MSG).setPackage(app.getPackageName())
                .putExtra(SSPushConst.BUNDLE_KEY_PUSH_MSG, new SSPushMsg(10001, Utils.accountId(), 0, 1, message)));
        waitFor(() -> backend.actionReply(token) != null);
    }

    /**
     * Enter on the focused photo opens the slideshow; its first flips are watched: the photos shown
     * go into ids, and each flip answers whether it turned the panels about the horizontal axis only.
     */
    List<Boolean> watchSlideshow(int flips, Set<Integer> ids) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // PhotoActivity, started at launch
        }
        press(KeyEvent.KEYCODE_ENTER);
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        PhotoCarousel carousel = (PhotoCarousel) viewer.get().findViewById(R.id.carousel);
        View[] panels = {viewer.get().findViewById(R.id.front), viewer.get().findViewById(R.id.back)};
        List<Boolean> vertical = new ArrayList<Boolean>();
        for (int i = 0; i < flips; i++) {
            // Each flip is detected as a change in the carousel's current id.
            int before = carousel.getCurrentId();
            waitFor(() -> carousel.getCurrentId() != before);
            ids.add(carousel.getCurrentId());
            boolean[] turned = new boolean[2];
            // The condition always returns false, so the run lasts the full 1500 while sampling
            // both panels; turned[0] records any X rotation and turned[1] any Y rotation.
            Host.runUntil(app, () -> {
                for (View panel : panels) {
                    turned[0] |= panel.getRotationX() != 0;
                    turned[1] |= panel.getRotationY() != 0;
                }
                return false;
            }, 1500);
            // A flip counts as vertical only if X rotation was seen and Y rotation never was.
            vertical.add(turned[0] && !turned[1]);
        }
        viewer.pause().destroy();
        return vertical;
    }

    @Test
    public void phonesSlideshowSettingsReachTheSlideshow() {
        // Frames are drawn only as the clock moves on, so a transition is seen while it runs.
        ShadowChoreographer.setPaused(true);
        // With slide_num 2 and slide_mode 3, all three flips are vertical and only the first two
        // current media are shown.
        displayControl(2, 3);
        List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
        Set<Integer> ids = new HashSet<Integer>();
        assertEquals(List.of(true, true, true), watchSlideshow(3, ids));
        assertEquals(Set.of(medias.get(0).media.id, medias.get(1).media.id), ids);

        // With slide_mode 6, at least one of the two flips is not vertical.
        displayControl(2, 6);
        assertTrue(watchSlideshow(2, ids).contains(false));
    }
}
