/*
 * Static, writable settings: the API base URL held in two fields, and the app's hidden folder
 * under external storage.
 */
package com.zallato.hd.gallery.log;

import android.os.Environment;

/** Where the app keeps its files, and the gallery API's base URL (set by GalleryApp). */
public final class StoragePaths {
    private StoragePaths() {
    }

    public static String baseUrl = "http://api.example";
    /** The same value as {@link #baseUrl}, under the name AppService reads. */
    public static String BASE_URL = baseUrl;

    /**
     * Computed once, when the class is first loaded.
     */
    public static String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zallato";
}
