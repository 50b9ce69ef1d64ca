/*
 * Wraps the top page of the gallery activity's state manager for the item count, refresh and the
 * action-bar menu. menuVisible remembers what was asked for, and refreshMenu combines it with the
 * current item count, so refreshMenu has to be called again whenever that count changes.
 */
package com.zallato.hd.gallery.app;

import android.app.ActionBar;
import android.view.KeyEvent;

import com.zallato.hd.glui.app.ActivePage;

/**
 * Looks after the gallery's top page for the activity: how many items it shows, the keys while it
 * shows none, its menu (the action bar) and its refresh.
 */
public class PhotoPageController {
    private final GalleryActivity activity;
    private boolean menuVisible;

    public PhotoPageController(GalleryActivity activity) {
        this.activity = activity;
    }

    public int getItemCount() {
        ActivePage page = activity.getStateManager().getTopState();
        // When there is no top page, it counts as zero items.
        return page == null ? 0 : page.getItemCount();
    }

    /** With nothing to show the arrows lead nowhere: the focus goes back to the page. */
    public boolean handleKey(KeyEvent event) {
        // Every key is consumed, whichever key it is.
        activity.requestGlFocus();
        return true;
    }

    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
        refreshMenu();
    }

    /** Shows the menu only when asked for and there is something to act on. */
    public void refreshMenu() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (menuVisible && getItemCount() > 0) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void refresh() {
        ActivePage page = activity.getStateManager().getTopState();
        if (page != null) {
            page.refresh();
        }
    }
}
