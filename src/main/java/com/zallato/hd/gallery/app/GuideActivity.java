/*
 * Pages through a fixed set of help images with the remote's arrows, stopping at both ends, and
 * closes on Enter from the last page. page and the image view always change together through
 * showPage.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zallato.hd.gallery.R;

/**
 * 帮助: the help pages as full-screen images. Right and Down turn to the next page, Left and Up
 * back; Enter on the last page closes the help.
 */
public class GuideActivity extends Activity {
    /**
     * The array order is the reading order: adding a drawable adds a page, and the last entry is
     * where Enter closes the help.
     */
    private final int[] pages = new int[]{
            R.drawable.guide_01,
            R.drawable.guide_02,
            R.drawable.guide_03
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        pageView = (ImageView) findViewById(R.id.guide_page);
        showPage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showPage(page + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
                showPage(page - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // On any earlier page Enter acts like Right, so pressing Enter alone walks through
                // every page and then leaves.
                if (page == pages.length - 1) {
                    finish();
                } else {
                    showPage(page + 1);
                }
                return true;
        }
        // Other keys, Back included, keep their usual handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stays on the first or last page when asked to go past it.
     */
    private void showPage(int index) {
        // With three pages, index 3 becomes 2 and index -1 becomes 0, so a press past either end
        // redraws the same page.
        page = Math.max(0, Math.min(index, pages.length - 1));
        pageView.setImageResource(pages[page]);
    }

    private ImageView pageView;
    private int page;
}
