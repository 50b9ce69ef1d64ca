package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.entity.net.NetMyContact;
import com.zallato.hd.gallery.log.AudioPlayer;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.remote.data.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/** The settings panel's screens: users, binding, background music, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DatabaseManager is a singleton; each test's application gets its own, as GalleryActivity makes it.
        Field instance = DatabaseManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager.getInstance(app).registerObservers(app.getContentResolver());
    }

    @After
    public void tearDown() {
        DatabaseManager.peekInstance().unregisterObservers(app.getContentResolver());
    }

    @Test
    public void friendListShowsContactsAndRemovesOne() {
        friend("stored").save();
        FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.friend_list);
        assertEquals(1, list.getAdapter().getCount());

        NetMyContact contacts = new NetMyContact();
        contacts.contacts = new Author[]{author("alice"), author("bob")};
        EventBus.getDefault().post(new AppEvent.SucGetContactByUsernameEvent(getClass(), contacts));
        Host.runUntil(app, () -> new Select().from(Friend.class).count() == 2, 5000);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(app, 100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("bob", ((Friend) list.getAdapter().getItem(0)).username);
        assertNull(new Select().from(Friend.class).where("user_name=?", "alice").executeSingle());
    }

    @Test
    public void bindScreenShowsTheBindNumberAsQrCodeAndText() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.SP_KEY_SQUIRREL_NO, "80061234").commit();
        BindQrCodeActivity activity = Robolectric.buildActivity(BindQrCodeActivity.class).setup().get();
        assertEquals("绑定号：80061234", ((TextView) activity.findViewById(R.id.bind_no)).getText().toString());

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.bind_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("80061234", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void bindScreenWithoutSignInSaysSo() {
        BindQrCodeActivity activity = Robolectric.buildActivity(BindQrCodeActivity.class).setup().get();
        assertEquals(app.getString(R.string.bind_no_missing), ((TextView) activity.findViewById(R.id.bind_no)).getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.bind_qrcode)).getDrawable());
    }

    @Test
    public void musicListShowsDownloadedMusicAndPlaysThePickedOne() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "spring.mp3");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        music("http://api.example/music/spring.mp3", "春天", file.getPath()).save();
        music("http://api.example/music/summer.mp3", "夏天", null).save();

        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.music_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("春天", ((Music) list.getAdapter().getItem(0)).name);

        list.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(app, AudioPlayer::isPlaying, 5000));
        list.performItemClick(null, 0, 0);
        assertFalse(AudioPlayer.isPlaying());
    }

    @Test
    public void helpPagesThroughWithTheKeys() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ImageView page = (ImageView) activity.findViewById(R.id.guide_page);
        assertEquals(R.drawable.guide_01, shadowOf(page.getDrawable()).getCreatedFromResId());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(R.drawable.guide_01, shadowOf(page.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 3; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(R.drawable.guide_03, shadowOf(page.getDrawable()).getCreatedFromResId());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(R.drawable.guide_02, shadowOf(page.getDrawable()).getCreatedFromResId());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.isFinishing());
    }

    private static Author author(String username) {
        Author author = new Author();
        author.username = username;
        return author;
    }

    private static Friend friend(String username) {
        return new Friend(author(username));
    }

    private static Music music(String url, String name, String path) {
        Music music = new Music();
        music.url = url;
        music.name = name;
        music.path = path;
        return music;
    }
}
