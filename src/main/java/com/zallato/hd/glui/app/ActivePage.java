/*
 * Base page with a resumed flag and a selection list. onResume registers the page with the shared
 * MediaDataStore and onPause removes it; store changes call refresh only while the page is
 * resumed. Items are picked or dropped by toggling, and the list is cleared when selection mode
 * ends.
 */
package com.zallato.hd.glui.app;

import android.os.Bundle;

import com.zallato.hd.gallery.data.ChangeListener;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.glui.data.SelectionItem;
import com.zallato.hd.glui.ui.GLView;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the stack: it shows its root view in the GL root while on top, follows the media
 * store's changes while resumed, and keeps the items picked in its selection mode.
 */
public abstract class ActivePage implements ChangeListener {
    protected AbstractGalleryActivity activity;
    protected Bundle data;
    protected GLView rootPane;
    private boolean resumed;
    private boolean selectionMode;
    private final List<SelectionItem> selectedItems = new ArrayList<SelectionItem>();

    /** Builds rootPane from the page's data. */
    protected abstract void onCreate(Bundle data);

    protected void onResume() {
        resumed = true;
        // Paired with removeListener in onPause, so subclasses that override either method must
        // call super.
        MediaDataStore.getInstance().addListener(this);
    }

    protected void onPause() {
        resumed = false;
        MediaDataStore.getInstance().removeListener(this);
    }

    @Override
    public void onChange() {
        // Ignores changes while paused, so a page that is not resumed does not reload.
        if (resumed) {
            refresh();
        }
    }

    protected void onDestroy() {
    }

    /** The number of items the page shows. */
    public abstract int getItemCount();

    /** Reads the page's items again. */
    public abstract void refresh();

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<SelectionItem> getSelectedItems() {
        // Returns a copy, so callers can loop over it while the page changes its own list.
        return new ArrayList<SelectionItem>(selectedItems);
    }

    protected boolean isSelected(SelectionItem item) {
        return selectedItems.contains(item);
    }

    protected void enterSelectionMode() {
        selectionMode = true;
    }

    public void exitSelectionMode() {
        selectionMode = false;
        // Leaving selection mode forgets every picked item.
        selectedItems.clear();
    }

    /** Picks the item, or drops it when it was picked; true when it is picked now. */
    protected boolean toggleSelected(SelectionItem item) {
        // remove uses equals, so an equal item built anew still drops the picked one.
        if (selectedItems.remove(item)) {
            return false;
        }
        selectedItems.add(item);
        return true;
    }
}
