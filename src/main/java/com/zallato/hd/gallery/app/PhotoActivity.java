/*
 * Runs the full-screen slideshow over MediaDataStore's current media. onCreate takes the
 * carousel's timing and effect from system settings, starts it at the media the gallery passed by
 * position, and registers the quit listener that hands the shown photo's position back to the
 * gallery. indexOf maps photo ids to positions in the same list, which it reads again on every
 * call. The carousel is paused with the activity, and its tasks are removed on destroy.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.slideshow.PhotoCarousel;

import java.util.List;

/**
 * The full-screen slideshow of the gallery's media. A tap or fling returns to the gallery at the
 * photo on screen; Enter opens that photo's comments.
 */
public class PhotoActivity extends Activity {
    private PhotoCarousel carousel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        carousel = (PhotoCarousel) findViewById(R.id.carousel);
        // The slideshow settings that the phone sets, with the defaults that DeviceInfo reports.
        carousel.initializeAnimParam(Settings.System.getInt(getContentResolver(), "slide_show_count", 30),
                Settings.System.getInt(getContentResolver(), "slide_show_effect", 0));
        // The gallery opens the slideshow at the media it was on.
        int position = getIntent().getIntExtra("extra_key_position", -1);
        List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
        // A missing position (the default is -1) or one outside the list skips startFromId.
        if (position >= 0 && position < medias.size()) {
            carousel.startFromId(medias.get(position).media.id);
        }
        carousel.setOnQuitListener(new PhotoCarousel.QuitListener() {
            @Override
            public void onQuit(int photoId) {
                // The gallery below is brought back fresh at the photo's position, without opening
                // the slideshow again.
                Intent intent = new Intent(PhotoActivity.this, GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_need_start_photo", false);
                // A photo that is no longer in the current media gives -1, which is sent as 0, so
                // the gallery opens at its first item.
                intent.putExtra("extra_key_position", Math.max(indexOf(photoId), 0));
                startActivity(intent);
                // Together with CLEAR_TOP, finishing here leaves the gallery on top instead of
                // keeping this slideshow on the stack.
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            int index = indexOf(carousel.getCurrentId());
            // If the current photo is not among the media, nothing opens, but the key is still
            // consumed.
            if (index >= 0) {
                Intent intent = new Intent(this, CommentActivity.class);
                // The MediaInfo object itself goes into the intent, so it has to be a type that
                // putExtra accepts, either Serializable or Parcelable.
                intent.putExtra("bundle_key_media_info", MediaDataStore.getInstance().getCurrentMedias().get(index));
                startActivity(intent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The position of the photo among the gallery's current media, or -1.
     */
    private int indexOf(int photoId) {
        List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
        for (int i = 0; i < medias.size(); i++) {
            // This is a linear scan, and the first media whose id matches wins.
            if (medias.get(i).media.id == photoId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The carousel is paused along with the activity, so it does not advance while the screen
        // is hidden.
        carousel.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        carousel.removeTasks();
    }
}
