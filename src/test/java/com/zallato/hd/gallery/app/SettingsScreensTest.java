/*
 * Exercises four settings screens under Robolectric: the contact list, the bind screen, the music
 * list and the help pages. Tests that need an account call signedInFrame. It starts a
 * BackendServer on port 80, adds the frame as a device, stores its account name and token in the
 * default preferences, and registers DatabaseManager's observers. tearDown undoes these steps only
 * when a server was started. Results are checked on every side they reach: the list adapter, the
 * local ActiveAndroid tables and the server's Store.
 */
package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.log.AudioPlayer;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.server.BackendServer;
import com.zallato.hd.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The settings panel's screens: users, binding, background music, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    /**
     * Set only by signedInFrame; tearDown uses it to tell whether observers and a server need
     * stopping.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the data singletons before each test, so state from one test does not leak into
        // the next.
        Host.install(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Observers come off before the server stops, mirroring the registration in
            // signedInFrame.
            DatabaseManager.peekInstance().unregisterObservers(app.getContentResolver());
            server.stop();
        }
    }

    /** The server holds the frame's account; the frame is signed in, and its data layer is up as GalleryActivity starts it. */
    private Store signedInFrame() throws Exception {
        server = BackendServer.start(80);
        Store store = server.store();
        // The frame's device account; its token is issued by the same store, so the server
        // recognises the signed-in frame.
        store.addDevice("frame1", "pw", "Living room", "SN1", "88000001");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1")
                .putString(Constants.SP_KEY_TOKEN, store.issueToken("frame1")).commit();
        DatabaseManager.getInstance(app).registerObservers(app.getContentResolver());
        return store;
    }

    @Test
    public void friendListShowsTheServersContactsAndRemovesOneThereToo() throws Exception {
        Store store = signedInFrame();
        store.addUser("alice", "pw", "Alice");
        store.addUser("bob", "pw", "Bob");
        store.addContact("frame1", "alice");
        store.addContact("frame1", "bob");

        FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.friend_list);
        // Waits for two adapter rows and two Friend rows, so the server's contacts were also
        // copied into the local table.
        assertTrue(Host.runUntil(app, () -> list.getAdapter().getCount() == 2
                && new Select().from(Friend.class).count() == 2, 10000));
        // Position 0 is the first contact added, read through the adapter's own row view.
        assertEquals("Alice", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Clicking the first row opens a confirmation dialog; its positive button confirms the
        // removal.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the removal to the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("bob", ((Friend) list.getAdapter().getItem(0)).username);
        // The success toast comes only after the server has answered.
        assertTrue(Host.runUntil(app, () -> app.getString(R.string.notice_delete_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        synchronized (store) {
            assertEquals(Arrays.asList("bob"), store.user("frame1").contacts);
        }
        // The removed contact's Friend row is gone locally too.
        assertNull(new Select().from(Friend.class).where("user_name=?", "alice").executeSingle());
    }

    @Test
    public void bindScreenShowsTheBindNumberAsQrCodeAndText() throws Exception {
        // Only the bind number is set, with no account or token, so the screen needs nothing from
        // a server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.SP_KEY_SQUIRREL_NO, "80061234").commit();
        BindQrCodeActivity activity = Robolectric.buildActivity(BindQrCodeActivity.class).setup().get();
        // The label is the fixed Chinese prefix followed by the number.
        assertEquals("绑定号：80061234", ((TextView) activity.findViewById(R.id.bind_no)).getText().toString());

        // Reads the QR image's pixels back and decodes them with ZXing, proving the image encodes
        // exactly the bind number.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.bind_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("80061234", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void bindScreenWithoutSignInSaysSo() {
        // With no bind number stored, the label shows the missing-number string and no QR image is
        // set.
        BindQrCodeActivity activity = Robolectric.buildActivity(BindQrCodeActivity.class).setup().get();
        assertEquals(app.getString(R.string.bind_no_missing), ((TextView) activity.findViewById(R.id.bind_no)).getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.bind_qrcode)).getDrawable());
    }

    @Test
    public void musicListShowsTheServersMusicAndPlaysThePickedOne() throws Exception {
        Store store = signedInFrame();
        // The song's bytes are known, so the downloaded file can be compared byte for byte.
        byte[] song = "spring song".getBytes("UTF-8");
        store.addMusic("春天", song, ".mp3");
        // Pulls the music list from the server; a row's path becomes non-null once its file is
        // stored locally.
        DatabaseManager.peekInstance().loadBusinessMusic();
        assertTrue(Host.runUntil(app, () -> new Select().from(Music.class).where("path IS NOT NULL").count() == 1, 10000));

        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.music_list);
        assertEquals(1, list.getAdapter().getCount());
        Music music = (Music) list.getAdapter().getItem(0);
        assertEquals("春天", music.name);
        assertArrayEquals(song, Files.readAllBytes(new File(music.path).toPath()));

        // Registers this path with ShadowMediaPlayer as 60 s of media with no preparation delay,
        // so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(app, AudioPlayer::isPlaying, 5000));
        // Clicking the same row again stops playback at once.
        list.performItemClick(null, 0, 0);
        assertFalse(AudioPlayer.isPlaying());

        // twelve more fill a second page; what the first page keeps stays
        for (int i = 0; i < 12; i++) {
            store.addMusic("歌" + i, ("song " + i).getBytes("UTF-8"), ".mp3");
        }
        DatabaseManager.peekInstance().loadBusinessMusic();
        // All 13 files are downloaded.
        assertTrue(Host.runUntil(app, () -> new Select().from(Music.class).where("path IS NOT NULL").count() == 13, 10000));
        // An extra 500 ms lets any late work finish, so the row count below would catch duplicates
        // or drops.
        Host.run(app, 500);
        // 13 rows in all: the second load neither duplicated nor dropped the first song.
        assertEquals(13, new Select().from(Music.class).count());
    }

    @Test
    public void helpPagesThroughWithTheKeys() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ImageView page = (ImageView) activity.findViewById(R.id.guide_page);
        assertEquals(R.drawable.guide_01, shadowOf(page.getDrawable()).getCreatedFromResId());
        // Left on the first page stays on the first page.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(R.drawable.guide_01, shadowOf(page.getDrawable()).getCreatedFromResId());
        // Three presses of right from page one end on guide_03, so paging stops there.
        for (int i = 0; i < 3; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(R.drawable.guide_03, shadowOf(page.getDrawable()).getCreatedFromResId());
        // Up goes back one page, as left does.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(R.drawable.guide_02, shadowOf(page.getDrawable()).getCreatedFromResId());
        // Down does not leave the screen; only Enter does.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.isFinishing());
    }

}
