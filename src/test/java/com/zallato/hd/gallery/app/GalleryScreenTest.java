/*
 * Opens GalleryActivity over a local database filled directly with NetPushMoment rows, with no
 * server, and checks the page stack, day grouping, grid layout, D-pad focus and the empty state.
 * setUp fixes the locale, the time zone and the account name before Host.install. saveMoment
 * builds and saves one moment, saveMoments builds the six-media fixture most tests use, and open
 * builds the activity and waits until AllPhotosPage holds the expected count. MARCH_2016 and
 * APRIL_2016 are also used by GalleryJobsTest.
 */
package com.zallato.hd.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zallato.hd.gallery.Host;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.Start;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AlbumFilter;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.Source;
import com.zallato.hd.gallery.entity.VideoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.glui.app.ActivePage;
import com.zallato.hd.glui.app.AlbumListPage;
import com.zallato.hd.glui.app.AllPhotosPage;
import com.zallato.hd.glui.data.MediaDataSource;
import com.zallato.hd.glui.gl.GLCanvas;
import com.zallato.hd.glui.ui.BaseGridView;
import com.zallato.hd.glui.ui.GLRootView;
import com.zallato.hd.glui.ui.GroupGridView;
import com.zallato.hd.remote.data.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The main screen opened as the launcher: its page stack, the grid and the D-pad routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class GalleryScreenTest {
    static final long MARCH_2016 = 1457600000L;
    static final long APRIL_2016 = 1459850000L;

    Application app;
    ActivityController<GalleryActivity> controller;
    GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        // Day groups and month titles depend on these, as in group 2016-04-05 and the album title
        // 2016年4月.
        Locale.setDefault(Locale.CHINA);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        app = RuntimeEnvironment.getApplication();
        // With frame1 as the account, photo 21's like by frame1 counts as this frame's, which puts
        // it in Favourites.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.SP_KEY_ACCOUNT_NAME, "frame1")
                .putInt("pref_key_prebuilt_delete", 3).commit();
        Host.install(app);
    }

    static Media photo(int id) {
        // The media and its photo metadata share one id, which the screen describes as MOMENT/id.
        Media media = new Media();
        media.id = id;
        media.photo = new PhotoMetadata();
        media.photo.id = id;
        return media;
    }

    static void saveMoment(int id, long created, Media... media) {
        NetPushMoment moment = new NetPushMoment();
        moment.id = id;
        // created and modified are equal; the created time alone picks the day group.
        moment.created = moment.modified = created;
        moment.slug = "moment" + id;
        moment.author = new Author();
        moment.author.username = "phone";
        moment.source = new Source();
        moment.source.type = 1;
        moment.media = media;
        moment.saveAll();
    }

    /** April: photos 11-14; March: photo 21, liked by this frame, and video 22. */
    void saveMoments() {
        saveMoment(1, APRIL_2016, photo(11), photo(12), photo(13), photo(14));
        Media liked = photo(21);
        Author self = new Author();
        self.username = "frame1";
        liked.like = new Author[]{self};
        Media video = new Media();
        video.id = 22;
        video.video = new VideoMetadata();
        video.video.id = 22;
        saveMoment(2, MARCH_2016, liked, video);
    }

    void open(int items) {
        controller = Robolectric.buildActivity(GalleryActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Fails if the grid does not show the expected count within 10000.
        assertTrue(Host.runUntil(app, () -> top() instanceof AllPhotosPage && top().getItemCount() == items, 10000));
        Host.run(app, 300);
    }

    ActivePage top() {
        return activity.getStateManager().getTopState();
    }

    /**
     * Unlike the press in GalleryJobsTest, there is no focus search after an unused key, so only
     * what the activity itself handles moves focus.
     */
    void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Host.run(app, 250);
    }

    GroupGridView grid() {
        // The grid is the first component of the GL root view's content pane.
        return (GroupGridView) ((GLRootView) activity.findViewById(R.id.gl_root_view)).getContentPane().getComponent(0);
    }

    boolean focused(int id) {
        return activity.findViewById(id).isFocused();
    }

    List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (MediaInfo mi : MediaDataStore.getInstance().getCurrentMedias()) {
            ids.add(mi.media.id);
        }
        return ids;
    }

    @Test
    public void opensOnTheAllPhotosGridGroupedByDay() {
        saveMoments();
        open(6);

        String screen = Start.describe(activity);
        for (String shown : new String[]{"#photo_top_tab_default \"默认\" [selected]", "#photo_top_tab_month \"月份\"",
                "#photo_top_tab_custom \"相簿\"", "\"全部照片\"", "\"收藏\"", "\"视频\"", "#tool_button",
                "pages: 1, top AllPhotosPage with 6 items", "group 2016-04-05: MOMENT/11 MOMENT/12 MOMENT/13 MOMENT/14",
                "group 2016-03-10: MOMENT/21 MOMENT/22", "GLRootView #gl_root_view [focused]"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        assertFalse(screen.contains("#empty"));
        assertFalse(activity.getActionBar().isShowing());

        // D-pad in the grid: Right along the April line, Down into March's line, Down at the end is not used
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(5, grid().getFocusIndex());
        // Down on the last line returns false and leaves focus at 5.
        assertFalse(activity.findViewById(R.id.gl_root_view).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(5, grid().getFocusIndex());

        // Enter opens the viewer at the focused media
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) {
            // PhotoActivity, started at launch
        }
        press(KeyEvent.KEYCODE_ENTER);
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer opens at position 5, the focused video.
        assertEquals(5, viewer.getIntExtra("extra_key_position", -1));
    }

    @Test
    public void groupsAPhotoUnderItsLocalDay() {
        // 07:00 on 5 April in Shanghai, still 4 April in UTC
        saveMoment(1, 1459810800L, photo(11));
        open(1);
        String screen = Start.describe(activity);
        assertTrue(screen, screen.contains("group 2016-04-05: MOMENT/11"));
    }

    @Test
    public void aSixColumnGridLaysOutAndDrawsItsGroupsBySix() {
        saveMoment(1, APRIL_2016, photo(11), photo(12), photo(13), photo(14), photo(15));
        Media[] march = new Media[20];
        for (int i = 0; i < march.length; i++) {
            march[i] = photo(21 + i);
        }
        saveMoment(2, MARCH_2016, march);
        // 5 April photos plus 20 March photos make 25 items.
        open(25);
        BaseGridView.LayoutParams spec = new BaseGridView.LayoutParams();
        spec.columnsLand = 6;
        spec.columnsPort = 4;
        spec.slotGap = 10;
        // A grid of its own, six columns in landscape with a slot gap of 10, is laid out and drawn
        // alone so slot positions and drawn indexes can be checked.
        GroupGridView grid = new GroupGridView(activity, spec, true);
        grid.setSource(new MediaDataSource(new AllFilter(), null));
        grid.setSlotCount(25);
        final List<Integer> drawn = new ArrayList<Integer>();
        grid.setSlotRenderer(new BaseGridView.SlotRenderer() {
            @Override
            public void onSlotSizeChanged(int width, int height) {
            }

            @Override
            public int renderSlot(GLCanvas canvas, int index, int width, int height) {
                drawn.add(index);
                return 0;
            }
        });
        GLRootView root = new GLRootView(activity, null);
        root.setContentPane(grid);
        root.layout(0, 0, 1074, 660);
        root.draw(new Canvas());

        // April's five photos fill one line, and March's header follows it.
        assertEquals(grid.getSlotRect(0).bottom + 10 + 40, grid.getSlotRect(5).top);
        // Four lines are in view: April's and three of March's, which end at item 22.
        assertTrue(drawn.toString(), drawn.contains(22));
    }

    @Test
    public void dpadWalksTheFilterListTabsAndAlbums() {
        saveMoments();
        open(6);

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(focused(R.id.buddy_list));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(R.id.gl_root_view));

        // The month tab lists two albums, April and March, and the custom tab one; switching tabs
        // replaces the page instead of pushing one.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(focused(R.id.photo_top_tab_default));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(R.id.photo_top_tab_month));
        assertTrue(top() instanceof AlbumListPage);
        assertEquals(2, top().getItemCount());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(focused(R.id.photo_top_tab_custom));
        assertTrue(top() instanceof AlbumListPage);
        assertEquals(1, top().getItemCount());
        assertEquals(1, activity.getStateManager().getStateCount());

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Back on the month tab, Down into its grid and Enter on April push a page filtered to
        // April's four photos.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(focused(R.id.gl_root_view));
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(2, activity.getStateManager().getStateCount());
        assertTrue(MediaDataStore.getInstance().getFilter() instanceof AlbumFilter);
        assertTrue(Host.runUntil(app, () -> top().getItemCount() == 4, 5000));
        assertEquals("2016年4月", ((TextView) activity.findViewById(R.id.top_panel_title)).getText().toString());

        // Back pops to the album list, restores AllFilter and shows the tab row again.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, activity.getStateManager().getStateCount());
        assertTrue(top() instanceof AlbumListPage);
        assertTrue(MediaDataStore.getInstance().getFilter() instanceof AllFilter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_list_top_tab_host).getVisibility());

        // the stack comes back with the instance state
        press(KeyEvent.KEYCODE_ENTER);
        activity = controller.recreate().get();
        assertEquals(2, activity.getStateManager().getStateCount());
    }

    @Test
    public void filterListShowsFavouritesThenVideos() {
        saveMoments();
        open(6);

        // The first Down selects Favourites, which shows only photo 21; the second selects videos,
        // which shows only video 22.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Host.runUntil(app, () -> top().getItemCount() == 1, 5000));
        assertEquals(List.of(21), shownIds());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Host.runUntil(app, () -> shownIds().equals(List.of(22)), 5000));
        assertEquals(1, top().getItemCount());
    }

    @Test
    public void emptyStoreShowsTheEmptyPanel() {
        // No moments are saved, so the grid opens with zero items.
        open(0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("还没有照片", ((TextView) activity.findViewById(R.id.empty_no)).getText().toString());
    }
}
