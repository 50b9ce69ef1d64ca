/*
 * Lists tags from MediaDataStore as grid tiles, choosing month tags or custom tags by the
 * media-path it was created with, and rebuilds the list on every refresh. A click opens an album,
 * asks for a new album's name or, while the edit dock is shown, toggles the album in the page's
 * selection; the activity's dock, tab and top views are updated to match.
 */
package com.zallato.hd.glui.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zallato.hd.gallery.app.GalleryActivity;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AlbumFilter;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.glui.data.MediaDataSource;
import com.zallato.hd.glui.data.SelectionItem;
import com.zallato.hd.glui.gl.GLCanvas;
import com.zallato.hd.glui.gl.GLText;
import com.zallato.hd.glui.ui.BaseGridView;
import com.zallato.hd.glui.ui.GLView;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums in a grid: "/zallato/month" the month albums, "/zallato/custom" the custom albums
 * and the store's "new album" tile. Enter opens an album's photos on top of this page (for an
 * empty custom album, all photos to pick some for it), or on the tile asks for a new album's
 * name; while the edit dock is shown it picks albums.
 */
public class AlbumListPage extends ActivePage implements
        GalleryActivity.DockVisibilityListener, BaseGridView.Listener {
    private String mediaPath;
    /**
     * Set once in onCreate; true only for the exact path /zallato/month, and any other path lists
     * custom tags.
     */
    private boolean month;
    private BaseGridView gridView;
    /**
     * Replaced, not changed in place, by each reload; grid indexes always point into the current
     * list.
     */
    private List<Tag> tags = new ArrayList<Tag>();
    /**
     * Mirrors the edit dock, which the activity reports through onDockVisibilityChanged.
     */
    private boolean dockShown;

    private final BaseGridView.SlotRenderer renderer = new BaseGridView.SlotRenderer() {
        @Override
        public void onSlotSizeChanged(int width, int height) {
        }

        @Override
        public int renderSlot(GLCanvas canvas, int index, int width, int height) {
            // Selected wins over focused, which wins over plain. A fresh item is built for each
            // tile, so isSelected matches only when SelectionItem treats equal path and data as
            // equal.
            int color = isSelected(item(tags.get(index))) ? 0xFFFF8800
                    : index == gridView.getFocusIndex() ? Color.WHITE : 0xFF404040;
            canvas.fillRect(0, 0, width, height, color);
            // The tag name is URL-decoded for display, as TagFilter does for titles.
            GLText.newInstance(CommonUtils.urlDecode(tags.get(index).name), 20, Color.WHITE, false)
                    .draw(canvas, 0, height);
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle data) {
        mediaPath = data.getString("media-path");
        month = "/zallato/month".equals(mediaPath);
        BaseGridView.LayoutParams spec = new BaseGridView.LayoutParams();
        spec.columnsLand = 4;
        spec.columnsPort = 4;
        spec.slotGap = 10;
        // Four columns in both orientations, with a gap of 10 between slots.
        gridView = new BaseGridView(activity, spec, false);
        gridView.setListener(this);
        gridView.setSlotRenderer(renderer);
        rootPane = new GLView() {
            @Override
            protected boolean onKey(KeyEvent event) {
                // The grid handles the key first, then the bar follows whatever scroll the key
                // caused.
                boolean used = super.onKey(event);
                updateScrollBar();
                return used;
            }
        };
        rootPane.addComponent(gridView);
        // Fills the list at once so the grid has its slot count before the first resume.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GalleryActivity gallery = (GalleryActivity) activity;
        // Registers on each resume, so the page on top receives dock changes.
        gallery.setDockListener(this);
        gallery.setTabMode(month ? 1 : 2);
        // Reloads again although onCreate already did, so tags added while the page was covered
        // appear.
        refresh();
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void refresh() {
        reload();
        GalleryActivity gallery = (GalleryActivity) activity;
        // Hidden on every refresh, even when no tag is listed.
        gallery.getEmptyPanel().setVisibility(View.GONE);
        gallery.refreshBuddyList(false);
        gallery.updateTopView();
        if (dockShown) {
            // Updates the dock only while it is shown.
            gallery.updateEditDock(false);
        }
        updateScrollBar();
    }

    private void reload() {
        MediaDataStore store = MediaDataStore.getInstance();
        tags = new ArrayList<Tag>(month ? store.getMonthTags() : store.getTags());
        // The slot count follows the new list size, so no slot indexes past the end of a shorter
        // list.
        gridView.setSlotCount(tags.size());
    }

    /** An album as an item: its data is the album's media source, which knows its tag. */
    private SelectionItem item(Tag tag) {
        // The id joins mediaPath and the raw tag name, the same string an opened album gets as its
        // media-path.
        return new SelectionItem(mediaPath + "/" + tag.name,
                new MediaDataSource(month ? new AlbumFilter(tag) : new TagFilter(tag), tag));
    }

    /**
     * Position, extent and total are in grid pixels: for example, scroll 200, height 400 and total
     * 1200 show the bar from a sixth to half of its height.
     */
    private void updateScrollBar() {
        ((GalleryActivity) activity).getScrollBar().setScroll(gridView.getScrollPosition(),
                gridView.getHeight(), gridView.getTotalHeight());
    }

    @Override
    public void onSlotClick(int index) {
        GalleryActivity gallery = (GalleryActivity) activity;
        Tag tag = tags.get(index);
        // The new-album tile asks for a name only outside edit mode; in edit mode a click on it
        // does nothing.
        if (tag.type == Tag.TagType.TAG_TYPE_NEW) {
            if (!dockShown) {
                gallery.showAlbumNameDialog(true);
            }
        } else if (dockShown) {
            // Stays in selection mode before toggling, then redraws the grid, dock and top view to
            // show the new pick.
            enterSelectionMode();
            toggleSelected(item(tag));
            gridView.invalidate();
            gallery.updateEditDock(false);
            gallery.updateTopView();
        } else {
            MediaDataStore store = MediaDataStore.getInstance();
            Bundle data = new Bundle();
            data.putString("media-path", mediaPath + "/" + tag.name);
            // An empty custom album opens the photo list with the tag to pick media into and
            // leaves the store's filter as it was; every other album sets the store's filter to
            // its own.
            if (!month && store.queryMedias(new TagFilter(tag)).isEmpty()) {
                data.putBoolean("label_render", true);
                data.putSerializable("pick-album", tag);
            } else {
                store.setFilter(month ? new AlbumFilter(tag) : new TagFilter(tag));
            }
            // Opens the photo page as a new page on the stack, carrying the prepared data.
            activity.getStateManager().pushState(AllPhotosPage.class, data);
        }
    }

    @Override
    public void onDockVisibilityChanged(boolean dockVisibility) {
        dockShown = dockVisibility;
        // Showing the dock starts selection mode; hiding it clears the picks and redraws the tiles
        // so the highlight goes away.
        if (dockVisibility) {
            enterSelectionMode();
        } else {
            exitSelectionMode();
            gridView.invalidate();
        }
        ((GalleryActivity) activity).updateTopView();
    }
}
