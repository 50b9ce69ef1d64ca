/*
 * Makes sure the global ImageLoader is initialised with its default configuration, then builds
 * display options that cache images both in memory and on disk, which callers pass with each load.
 */
package com.zallato.hd.gallery.log;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Sets up the image loader once and gives the display options the screens load images with. */
public class CacheManager {
    private final DisplayImageOptions imageOptions;

    public CacheManager(Context context) {
        // Only the first CacheManager initialises the shared loader; later ones reuse it, so
        // several instances can be created.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public DisplayImageOptions getImageOptions() {
        return imageOptions;
    }
}
