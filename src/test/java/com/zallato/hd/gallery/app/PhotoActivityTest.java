/*
 * Drives PhotoActivity's slideshow on Robolectric's paused clock. setUp loads three photo moments
 * backed by real JPEG files, starts the activity, and waits until one of the two panels rests on
 * screen with a photo id. nextFlip advances the main looper until the other panel is at rest.
 * While the transition runs, it samples alpha, rotation, scale and translation into a Flip.
 * shown() decides which panel counts as at rest. The tests cover each transition type, running out
 * of photos, stopped loads, decoding a bundled drawable, the starting position, and the key and
 * touch routes to other activities.
 */
package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.slideshow.PhotoCarousel;
import com.zallato.hd.slideshow.PhotoSourcePlexor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The slideshow over moments with real photo files. The carousel times its flips with
 * System.currentTimeMillis, so its package is instrumented to run on Robolectric's clock (which
 * gives this class a sandbox of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zallato.hd.slideshow")
public class PhotoActivityTest {
    private Application app;
    private PhotoActivity activity;
    private PhotoCarousel carousel;
    /**
     * The two panels the carousel alternates between, front at index 0 and back at index 1;
     * shown() returns an index into this array.
     */
    private View[] panels;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Frames are drawn only as the clock moves on, so a transition is seen while it runs.
        ShadowChoreographer.setPaused(true);
        // Clears MediaDataStore and DataEventBus first, so each test's store holds only the three
        // moments loaded next.
        ViewerFixtures.forgetStore();
        // Three moments with media ids 101, 102 and 103, each with a JPEG file of its own.
        ViewerFixtures.loadPhotoMoments(app, 3);
        activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        carousel = (PhotoCarousel) activity.findViewById(R.id.carousel);
        panels = new View[] {activity.findViewById(R.id.front), activity.findViewById(R.id.back)};
        // Waits up to 10 s of runtime for a panel at rest and a nonzero id; getCurrentId is 0
        // until a photo is shown.
        assertTrue("first photo shown", Host.runUntil(app, () -> shown() >= 0 && carousel.getCurrentId() != 0, 10000));
        // The spinner is hidden once the first photo is up.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void showsTheMomentsPhotosWithEachTransition() {
        // Collects every id seen, starting with setUp's photo, to prove the carousel cycles
        // through all the moments.
        Set<Integer> ids = new HashSet<Integer>();
        ids.add(carousel.getCurrentId());
        // Types 0 to 5 each run once, set just before their flip.
        for (int type = 0; type <= 5; type++) {
            carousel.initializeAnimParam(30, type);
            Flip flip = nextFlip();
            ids.add(carousel.getCurrentId());
            // Each type is recognised by the extreme it reached: both panels half transparent at
            // once, a scale past 1.5, rotation on one axis only, or translation that went only
            // below -10 or only above 10 pixels.
            switch (type) {
                case 0:
                    assertTrue("cross-fade", flip.bothHalfVisible);
                    break;
                case 1:
                    assertTrue("explode", flip.maxScale > 1.5f);
                    break;
                case 2:
                    assertTrue("horizontal flip", flip.rotatedY && !flip.rotatedX);
                    break;
                case 3:
                    assertTrue("vertical flip", flip.rotatedX && !flip.rotatedY);
                    break;
                case 4:
                    assertTrue("slide left", flip.minTranslation < -10 && flip.maxTranslation == 0);
                    break;
                default:
                    assertTrue("slide right", flip.maxTranslation > 10 && flip.minTranslation == 0);
                    break;
            }
        }
        // The three moments' photos came round, each decoded from its file.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(101, 102, 103)), ids);
    }

    @Test
    public void keepsFlippingBetweenItsPanelsWhenNoNewPhotoWaits() {
        // The moments go from the gallery and their files from the storage.
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            MediaDataStore.getInstance().removeMediaById(mi.media.getId());
            // The delete must succeed, which shows the file existed at the path the moment
            // carries.
            assertTrue(new File(mi.media.photo.local_origin).delete());
        }
        // The photos decoded ahead run out; after that only the two panels' photos are left.
        for (int i = 0; i < 8; i++) {
            // Each of the eight flips must still finish within nextFlip's limit; a flip that never
            // reaches the other panel fails its "flipped" assertion.
            nextFlip();
        }
    }

    @Test
    public void loadsNoMoreOnceItsTasksAreRemoved() {
        // The loads wait here until run, so one is still running when the slideshow stops.
        List<Runnable> loads = new ArrayList<Runnable>();
        // From here on, every AsyncTask executed is queued in loads instead of run, so the test
        // decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Ten seconds on the main looper lets the carousel submit its loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        int running = loads.size();
        // At least one load must be pending, or removeTasks would have nothing to stop.
        assertTrue(running > 0);
        carousel.removeTasks();
        // The bound re-reads loads.size() each round, so a load queued while these run would be
        // run too; the final check proves none was queued.
        for (int i = 0; i < loads.size(); i++) {
            loads.get(i).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finished loads queued nothing new, so the carousel scheduled no more work after
        // removeTasks.
        assertEquals(running, loads.size());
    }

    @Test
    public void decodesAPhotoThatShipsWithTheAppLeavingItsDrawableWhole() {
        // Setting 0 here, where ViewerFixtures.load sets 3, brings the photos that ship with the
        // app into the reload and takes the store from 3 entries to 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_prebuilt_delete", 0).commit();
        DataEventBus.getInstance().reloadMedia();
        assertTrue(Host.runUntil(app, () -> MediaDataStore.getInstance().getCurrentMedias().size() == 5, 5000));
        int prebuilt = 0;
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            // Keeps the id of the last PREBUILT entry; for such an entry, media.id is also a
            // drawable resource id, as getDrawable below uses it.
            prebuilt = mi.type == MediaInfo.MediaType.PREBUILT ? mi.media.id : prebuilt;
        }
        // A separate source outside the activity, started at that entry and asked for a 1280×720
        // decode.
        PhotoSourcePlexor source = new PhotoSourcePlexor(app, app.getSharedPreferences("FlipperDream", 0));
        source.startFromId(prebuilt);
        assertNotNull(source.next(new BitmapFactory.Options(), 1280, 720));
        // release runs before the check, so the check covers what release does to the bitmaps it
        // handed out.
        source.release();
        // The app's drawable keeps its bitmap, for the next round and for the gallery.
        assertFalse(((BitmapDrawable) app.getResources().getDrawable(prebuilt)).getBitmap().isRecycled());
    }

    @Test
    public void startsAtTheGallerysPosition() {
        // Media id at store position 2, which the new activity should show first.
        int id = MediaDataStore.getInstance().getCurrentMedias().get(2).media.id;
        PhotoActivity second = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(app, PhotoActivity.class).putExtra("extra_key_position", 2)).setup().get();
        PhotoCarousel started = (PhotoCarousel) second.findViewById(R.id.carousel);
        // Waits only for an id, not a panel at rest, since only the id is checked.
        assertTrue(Host.runUntil(app, () -> started.getCurrentId() != 0, 10000));
        assertEquals(id, started.getCurrentId());
    }

    @Test
    public void enterOpensTheCommentsAndATapReturnsToTheGalleryAtThePhoto() {
        // Finds the store index of the shown photo; the gallery intent must later carry that same
        // index.
        int id = carousel.getCurrentId();
        int position = -1;
        java.util.List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
        for (int i = 0; i < medias.size(); i++) {
            if (medias.get(i).media.id == id) {
                position = i;
            }
        }

        // Enter starts CommentActivity with the shown photo's MediaInfo as a serializable extra.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(id, ((MediaInfo) comments.getSerializableExtra("bundle_key_media_info")).media.id);

        // A down and an up at the same point, 50 ms apart, make a tap on the carousel.
        long now = SystemClock.uptimeMillis();
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zallato.hd.gallery.app.GalleryActivity", gallery.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and false.
        assertFalse(gallery.getBooleanExtra("extra_need_start_photo", true));
        // The default of -1 means a missing extra fails, since position is at least 0 here.
        assertEquals(position, gallery.getIntExtra("extra_key_position", -1));
        assertTrue(activity.isFinishing());
    }

    /** What one flip did to the panels while it ran. */
    private static class Flip {
        boolean bothHalfVisible;
        boolean rotatedX;
        boolean rotatedY;
        /**
         * Starts at the resting scale of 1, so it grows only when a panel is enlarged.
         */
        float maxScale = 1;
        /**
         * Both translation bounds start at 0, so a flip that moves one way only leaves the other
         * bound at exactly 0, which the slide checks rely on.
         */
        float minTranslation;
        float maxTranslation;
    }

    /**
     * Lets time pass until the other panel is the one on screen and at rest. The last flip began
     * at least a transition (1 s) ago and the next one is due 5 s after it, so the first 3.8 s,
     * when nothing moves, pass at once.
     */
    private Flip nextFlip() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        // Panel at rest before the flip; the flip is done when a different panel is at rest.
        final int before = shown();
        final Flip flip = new Flip();
        assertTrue("flipped", Host.runUntil(app, () -> {
            for (View panel : panels) {
                // Needs both panels visible and this panel's alpha strictly between 0.1 and 0.9,
                // so a plain cut from one panel to the other never sets it.
                flip.bothHalfVisible |= panels[0].getVisibility() == View.VISIBLE && panels[1].getVisibility() == View.VISIBLE
                        && panel.getAlpha() > 0.1f && panel.getAlpha() < 0.9f;
                flip.rotatedX |= panel.getRotationX() != 0;
                flip.rotatedY |= panel.getRotationY() != 0;
                flip.maxScale = Math.max(flip.maxScale, panel.getScaleX());
                flip.minTranslation = Math.min(flip.minTranslation, panel.getTranslationX());
                flip.maxTranslation = Math.max(flip.maxTranslation, panel.getTranslationX());
            }
            int now = shown();
            // -1 means a transition is running, so waiting goes on until a panel at rest differs
            // from the one before.
            return now >= 0 && now != before;
        }, 20000));
        return flip;
    }

    /** The panel on screen at rest (visible, opaque, in place), or -1 while both move. */
    private int shown() {
        // Also stays -1 when neither panel is visible.
        int shown = -1;
        for (int i = 0; i < 2; i++) {
            View p = panels[i];
            if (p.getVisibility() == View.VISIBLE) {
                // A second visible panel, or any alpha, scale, rotation or translation away from
                // rest, means a transition is under way.
                if (shown >= 0 || p.getAlpha() != 1 || p.getScaleX() != 1 || p.getRotationX() != 0
                        || p.getRotationY() != 0 || p.getTranslationX() != 0) {
                    return -1;
                }
                shown = i;
            }
        }
        return shown;
    }
}
