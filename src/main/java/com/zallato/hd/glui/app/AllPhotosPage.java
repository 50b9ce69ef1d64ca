/*
 * Shows the store's media as a grid on a GL page and turns clicks and dock changes into viewing,
 * selecting or picking. onCreate builds the grid and root pane. reload makes a fresh
 * MediaDataSource from MediaDataStore's current filter and copies the page's selection marks into
 * the grid. refresh reloads and then updates the activity's empty panel, top view, dock and scroll
 * bar. The page's selection set, held in ActivePage under SelectionItem paths, and the grid's own
 * marks must change together. A picking page swaps the store's filter on its first resume and puts
 * the saved filter back when the dock is hidden.
 */
package com.zallato.hd.glui.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.app.GalleryActivity;
import com.zallato.hd.gallery.app.PhotoActivity;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.data.filter.FavouriteFilter;
import com.zallato.hd.gallery.data.filter.MediaFilter;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.data.filter.VideoFilter;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.glui.animation.TransitionAnimation;
import com.zallato.hd.glui.data.MediaDataSource;
import com.zallato.hd.glui.data.MediaItem;
import com.zallato.hd.glui.data.SelectionItem;
import com.zallato.hd.glui.gl.GLCanvas;
import com.zallato.hd.glui.ui.BaseGridView;
import com.zallato.hd.glui.ui.GLView;
import com.zallato.hd.glui.ui.GroupGridView;

/**
 * The media of MediaDataStore's current filter in a grid, grouped by day when "label_render" is
 * set. Enter opens the viewer at the focused media; while the edit dock is shown it picks media.
 * With "pick-album" (a custom album's tag) the page picks photos from all photos to move into the
 * album, with the dock in confirm mode, and closes when the dock goes; a custom album's trailing
 * "new" button opens such a page.
 */
public class AllPhotosPage extends ActivePage implements
        GalleryActivity.DockVisibilityListener, BaseGridView.Listener {
    private GroupGridView gridView;
    private MediaDataSource source;
    /**
     * Prefix of every item's selection path, taken from the "media-path" argument.
     */
    private String mediaPath;
    private TransitionAnimation transition;
    /** The custom album that the picked photos go into, and the filter to go back to. */
    private Tag pickTag;
    private MediaFilter restoreFilter;
    /**
     * Last visibility the dock reported; while it is true, a click selects media instead of
     * opening them.
     */
    private boolean dockShown;

    private final BaseGridView.SlotRenderer renderer = new BaseGridView.SlotRenderer() {
        @Override
        public void onSlotSizeChanged(int width, int height) {
        }

        @Override
        public int renderSlot(GLCanvas canvas, int index, int width, int height) {
            // Selection wins over focus: selected slots are orange, the focused one white, the
            // rest dark grey.
            int color = gridView.isSelected(index) ? 0xFFFF8800
                    : index == gridView.getFocusIndex() ? Color.WHITE : 0xFF404040;
            canvas.fillRect(0, 0, width, height, color);
            // Returning 0 asks the grid for no further frame.
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle data) {
        mediaPath = data.getString("media-path");
        pickTag = (Tag) data.getSerializable("pick-album");
        BaseGridView.LayoutParams spec = new BaseGridView.LayoutParams();
        spec.columnsLand = 4;
        spec.columnsPort = 4;
        spec.slotGap = 10;
        gridView = new GroupGridView(activity, spec, data.getBoolean("label_render"));
        gridView.setListener(this);
        gridView.setSlotRenderer(renderer);
        rootPane = new GLView() {
            @Override
            protected boolean onKey(KeyEvent event) {
                // The key goes to the grid first; the scroll bar is updated afterwards because a
                // focus move may have scrolled the grid.
                boolean used = super.onKey(event);
                updateScrollBar();
                return used;
            }

            @Override
            protected void render(GLCanvas canvas) {
                canvas.save();
                // advance is true while the transition still runs, so the transform is applied and
                // another frame is requested. Once it ends, the field is cleared so later frames
                // skip it. save and restore keep the transform out of the next frame.
                if (transition != null && transition.advance(SystemClock.uptimeMillis())) {
                    transition.applyTransform(this, canvas);
                    invalidate();
                } else {
                    transition = null;
                }
                super.render(canvas);
                canvas.restore();
            }
        };
        rootPane.addComponent(gridView);
        reload();
        // The source is loaded first so the clamp sees the real count: position 10 with 4 items
        // focuses 3, and with no items it focuses 0.
        gridView.setFocusIndex(Math.max(0, Math.min(data.getInt("media-position"), getItemCount() - 1)));
        if (data.getBoolean("boot-anim")) {
            // Only a page opened with "boot-anim" plays the incoming transition; reset starts it
            // before the first frame.
            transition = new TransitionAnimation(TransitionAnimation.TransitionType.Incoming, null);
            transition.reset();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((GalleryActivity) activity).setDockListener(this);
        refresh();
        // restoreFilter doubles as a marker, so the swap happens only on a picking page's first
        // resume. A later resume therefore never saves AllFilter as the filter to go back to, and
        // never opens the dock again.
        if (pickTag != null && restoreFilter == null) {
            GalleryActivity gallery = (GalleryActivity) activity;
            restoreFilter = MediaDataStore.getInstance().getFilter();
            gallery.setAlbumName(pickTag.name);
            MediaDataStore.getInstance().setFilter(new AllFilter());
            gallery.updateEditDock(true);
            gallery.showEditDock();
        }
    }

    @Override
    public int getItemCount() {
        // 0 until the first reload in onCreate creates the source.
        return source == null ? 0 : source.size();
    }

    @Override
    public void refresh() {
        reload();
        GalleryActivity gallery = (GalleryActivity) activity;
        MediaFilter filter = MediaDataStore.getInstance().getFilter();
        boolean empty = getItemCount() == 0;
        gallery.getEmptyPanel().setVisibility(empty ? View.VISIBLE : View.GONE);
        // The empty text follows the filter kind: FavouriteFilter shows empty_no_favourite,
        // VideoFilter empty_no_video, and any other filter empty_no_photo.
        if (empty) {
            gallery.getEmptyNoView().setText(filter instanceof FavouriteFilter ? R.string.empty_no_favourite
                    : filter instanceof VideoFilter ? R.string.empty_no_video : R.string.empty_no_photo);
        }
        // The buddy list is told whether an album (tag) filter is active.
        gallery.refreshBuddyList(filter instanceof TagFilter);
        gallery.updateTopView();
        if (dockShown) {
            // A picking page passes true, the same flag onResume gives the dock.
            gallery.updateEditDock(pickTag != null);
        }
        updateScrollBar();
    }

    /** A new source over the store's filter; the picked media keep their marks in the grid. */
    private void reload() {
        MediaFilter filter = MediaDataStore.getInstance().getFilter();
        // Only a TagFilter carries a tag; the source keeps it so that a click on the album's
        // button can pass it on as "pick-album".
        source = new MediaDataSource(filter, filter instanceof TagFilter ? ((TagFilter) filter).tag : null);
        gridView.setSource(source);
        // Marks are rebuilt from the page's selection because slot indexes may change between
        // loads while item paths stay the same. Toggling a cleared slot sets its mark.
        gridView.clearSelection();
        for (int i = 0; i < source.size(); i++) {
            if (isSelected(item(i))) {
                gridView.toggleSelection(i);
            }
        }
        // Set last, so the relayout and the focus clamp use the new count.
        gridView.setSlotCount(source.size());
    }

    private SelectionItem item(int index) {
        MediaInfo mi = source.getMediaList().get(index);
        // The path is mediaPath/type/id. SelectionItem compares by this path alone, so the same
        // media matches its selection entry after every reload.
        return new SelectionItem(mediaPath + "/" + mi.type + "/" + mi.media.id, new MediaItem(mi));
    }

    private void updateScrollBar() {
        ((GalleryActivity) activity).getScrollBar().setScroll(gridView.getScrollPosition(),
                gridView.getHeight(), gridView.getTotalHeight());
    }

    @Override
    public void onSlotClick(int index) {
        GalleryActivity gallery = (GalleryActivity) activity;
        MediaInfo mi = source.getMediaList().get(index);
        // With the dock shown, a click toggles the media in both the page selection and the grid,
        // then updates dock and top view; a BUTTON slot is ignored here.
        if (dockShown) {
            if (mi.type != MediaInfo.MediaType.BUTTON) {
                enterSelectionMode();
                toggleSelected(item(index));
                gridView.toggleSelection(index);
                gridView.invalidate();
                gallery.updateEditDock(pickTag != null);
                gallery.updateTopView();
            }
        } else if (mi.type == MediaInfo.MediaType.BUTTON) {
            // A BUTTON slot outside selection pushes a picking page over this one for the source's
            // album tag, grouped by day.
            Bundle data = new Bundle();
            data.putString("media-path", mediaPath);
            data.putBoolean("label_render", true);
            data.putSerializable("pick-album", source.getTag());
            activity.getStateManager().pushState(AllPhotosPage.class, data);
        } else {
            // Any other media opens the viewer activity at the clicked index.
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("extra_key_position", index);
            activity.startActivity(intent);
        }
    }

    /** The dock shown starts selection mode; hidden, it ends it, and closes a picking page. */
    @Override
    public void onDockVisibilityChanged(boolean dockVisibility) {
        dockShown = dockVisibility;
        if (dockVisibility) {
            enterSelectionMode();
        } else {
            exitSelectionMode();
            // A picking page puts back the filter it saved on its first resume and finishes
            // itself. It returns at once, skipping the top view update for a page that is already
            // closed.
            if (pickTag != null) {
                MediaDataStore.getInstance().setFilter(restoreFilter);
                activity.getStateManager().finishState(this);
                return;
            }
        }
        ((GalleryActivity) activity).updateTopView();
    }

    @Override
    public void exitSelectionMode() {
        // The grid marks are cleared along with the page selection so neither shows items the
        // other has dropped.
        super.exitSelectionMode();
        gridView.clearSelection();
        gridView.invalidate();
    }
}
