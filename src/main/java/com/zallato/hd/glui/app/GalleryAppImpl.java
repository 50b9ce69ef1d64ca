package com.zallato.hd.glui.app;

import android.app.Application;

/** The Application base of the gallery. */
public class GalleryAppImpl extends Application {
}
