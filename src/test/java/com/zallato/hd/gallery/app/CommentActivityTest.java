/*
 * Exercises CommentActivity against an in-process BackendServer. setUp seeds the server with a
 * frame device, a phone user and one moment, and signs the app in as the frame through shared
 * preferences. It then registers a stub media provider, loads a local copy of the moment with
 * three reviews and two likes, and opens the activity on its photo. Tests drive clicks and let
 * Host run queued work, then check the list, dialogs, toasts and the server store. tearDown stops
 * the server, so each test starts a fresh one.
 */
package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.AudioPlayer;
import com.zallato.hd.gallery.log.AudioRecorder;
import com.zallato.hd.gallery.log.CommonUtils;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The comments of a moment's photo against the backend replacement, signed in as the frame. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    private Application app;
    private BackendServer server;
    /**
     * The server-side moment: the local fixture reuses its id, and hasReview reads its reviews
     * list.
     */
    private Store.Moment moment;
    private ActivityController<CommentActivity> controller;
    private CommentActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(80);
        Store backend = server.store();
        backend.addDevice("frame1", "secret", "Frame", "sn1", "1001");
        backend.addUser("phone1", "pw", "Phone");
        moment = backend.addMoment("phone1", "at the beach", "frame1");
        // The account name and a token issued by the server are committed before the activity
        // starts, so it comes up already signed in as frame1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1")
                .putString(Constants.SP_KEY_TOKEN, backend.issueToken("frame1")).commit();
        Host.install(app);
        // Registers the stub under MediaStore's authority so the recorder's insert reaches
        // AudioMedia. Creating it runs onCreate, which empties the static inserted list left by
        // earlier tests.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(AudioMedia.class).create(media);

        NetPushMoment local = ViewerFixtures.photoMoment(moment.id, 501, "/sdcard/DCIM/beach.jpg");
        // The creation times 2000, 3000 and 1000 are given out of order, so a newest-first list
        // shows the activity sorts by time rather than keeping input order.
        local.reviews = new Review[] {review(11, "phone1", "second", 2000), review(12, "mum", "newest", 3000),
                review(13, "phone1", "oldest", 1000)};
        local.like = new Author[] {author("phone1"), author("mum")};
        ViewerFixtures.load(app, local);

        Intent intent = new Intent(app, CommentActivity.class)
                .putExtra("bundle_key_media_info", ViewerFixtures.find(501));
        controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.comment_list);
        // Lets the adapter fill and the list lay out its rows before tests read getChildAt.
        Host.run(app, 200);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The device's media provider as far as the recorder uses it: it takes the recording's row.
     * Robolectric's own refuses a file path, which an app of target SDK 19 may give.
     */
    public static class AudioMedia extends ContentProvider {
        /**
         * Static, so tests can read it without a handle on the provider instance Robolectric
         * creates. It is cleared in onCreate.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Returns the given uri with the 1-based row count appended, so the first insert ends
            // in /1 and the second in /2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only insert matters to the recorder; the other operations return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Author author(String username) {
        Author author = new Author();
        author.username = username;
        author.setDisplayName(username);
        return author;
    }

    private static Review review(int id, String user, String body, long created) {
        Review review = new Review();
        review.id = id;
        review.user = author(user);
        review.body = body;
        review.created = created;
        return review;
    }

    private Review row(int position) {
        // Reads the adapter's data rather than row views, so it works for positions that are not
        // laid out.
        return (Review) list.getAdapter().getItem(position);
    }

    @Test
    public void listsTheCommentsNewestFirstAndTheLikes() {
        // Three comments sorted by created descending: 3000, 2000, then 1000. Only the first
        // laid-out row view is checked for its text.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("newest", row(0).body);
        assertEquals("second", row(1).body);
        assertEquals("oldest", row(2).body);
        assertEquals("newest", ((TextView) list.getChildAt(0).findViewById(R.id.text_comment)).getText().toString());
        // The count labels come from the three reviews and the two likes.
        assertEquals("3条评论", ((TextView) activity.findViewById(R.id.comment_comment_num)).getText().toString());
        assertEquals("2人赞过", ((TextView) activity.findViewById(R.id.comment_favour_num)).getText().toString());
        // One child is added per like.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.comment_favour_author)).getChildCount());
    }

    @Test
    public void sendsATextCommentToTheServerAndRefusesAnEmptyOne() {
        // Clicking the input opens a dialog. Sending while its field is empty shows the
        // check_notnull toast and leaves the dialog open.
        activity.findViewById(R.id.comment_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.review_edit_text);
        dialog.findViewById(R.id.review_send_button).performClick();
        assertEquals(activity.getString(R.string.check_notnull), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        edit.setText("Lovely");
        // A non-empty send closes the dialog and puts the comment first in the list at once,
        // before the server has it. The server check then waits up to 10000.
        dialog.findViewById(R.id.review_send_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Lovely", row(0).body);
        assertTrue("review on the server", Host.runUntil(app, () -> hasReview("frame1", "Lovely", null), 10000));
    }

    @Test
    public void recordsUploadsAndPlaysAVoiceComment() throws Exception {
        // Tapping speak switches to the comment_speaking panel.
        activity.findViewById(R.id.comment_speak).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_speaking).getVisibility());
        // What the microphone would have written; the player reads 2.5 s from it.
        String path = AudioRecorder.getOutputPath();
        // Robolectric's recorder writes no audio, so bytes are put in the output file here. The
        // key computed below is taken from this file.
        Files.write(new File(path).toPath(), "voice of the frame".getBytes("UTF-8"));
        // Registers this path with ShadowMediaPlayer with a duration of 2500 and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));

        // Sending returns to the comment_normal panel and puts the audio review first, carrying
        // the recorded path. It also inserts a media row whose DATA column holds that path.
        activity.findViewById(R.id.comment_send).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_normal).getVisibility());
        assertEquals(path, row(0).audio.localPath);
        assertEquals(path, AudioMedia.inserted.get(0).getAsString(MediaStore.Audio.Media.DATA));
        Host.run(app, 200);
        View audioRow = list.getChildAt(0);
        assertEquals(View.VISIBLE, audioRow.findViewById(R.id.audio_comment).getVisibility());
        // The 2500 duration is shown in whole seconds, so 2.5 s reads as 2.
        assertEquals("2秒", ((TextView) audioRow.findViewById(R.id.audio_length)).getText().toString());
        String key = CommonUtils.genFileMd5Key(path);
        assertNotNull(key);
        // The upload counts only when the server stored a review by frame1 whose audioKey equals
        // this local file's key.
        assertTrue("audio review on the server", Host.runUntil(app, () -> hasReview("frame1", null, key), 10000));

        // Clicking the row background starts playback, and the wave animation runs while it plays.
        // Both must stop once Host has run past the 2500 duration.
        audioRow.findViewById(R.id.comment_bg).performClick();
        assertTrue("playing", Host.runUntil(app, AudioPlayer::isPlaying, 2000));
        AnimationDrawable waves = (AnimationDrawable) ((ImageView) audioRow.findViewById(R.id.audio_comment)).getDrawable();
        assertTrue(waves.isRunning());
        assertTrue("played to the end", Host.runUntil(app, () -> !AudioPlayer.isPlaying() && !waves.isRunning(), 5000));
    }

    private boolean hasReview(String user, String body, String audioKey) {
        // A null body or audio key matches any value, while the user must always match. It locks
        // the store, as mediaOnServer does.
        synchronized (server.store()) {
            for (Store.Review r : moment.reviews) {
                if (r.user.equals(user) && (body == null || body.equals(r.body))
                        && (audioKey == null || audioKey.equals(r.audioKey))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aNewIntentAfterAStoreChangeShowsItsOwnMedia() throws Exception {
        // A second moment, one id higher with media 502, is saved straight to the database;
        // reloadMedia then asks the store to pick it up. runUntil waits until find can return it.
        NetPushMoment other = ViewerFixtures.photoMoment(moment.id + 1, 502, "/sdcard/DCIM/hill.jpg");
        other.reviews = new Review[] {review(21, "mum", "on the hill", 4000)};
        other.media[0].photo.save();
        other.saveAll();
        DataEventBus.getInstance().reloadMedia();
        assertTrue(Host.runUntil(app, () -> ViewerFixtures.find(502) != null, 5000));
        // Pause, new intent, resume delivers a second media to the running activity. The list must
        // then show that media's only review, not the first media's comments.
        controller.pause().newIntent(new Intent(app, CommentActivity.class)
                .putExtra("bundle_key_media_info", ViewerFixtures.find(502))).resume();
        Host.run(app, 200);
        assertEquals("on the hill", row(0).body);
    }

    @Test
    public void aRecordingCancelledBeforeItWroteAnythingLeavesTheScreenUsable() {
        // Cancelling before any audio is written must still return to the normal panel, and a
        // second speak must switch to the speaking panel again.
        activity.findViewById(R.id.comment_speak).performClick();
        activity.findViewById(R.id.comment_cancel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_normal).getVisibility());
        activity.findViewById(R.id.comment_speak).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_speaking).getVisibility());
    }
}
