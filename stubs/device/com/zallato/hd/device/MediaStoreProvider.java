/*
 * query walks external storage through collect on every call and builds each row with column,
 * which draws _ID values from the ids map kept across queries.
 */
package com.zallato.hd.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Android's MediaStore provider (Robolectric has none): it answers queries for the
 * external images and videos from the files on external storage as they are now (leaving out
 * hidden ones, as the media scanner does, and all of them while the storage is not mounted),
 * newest modified first, and deletes by path. A file keeps its _ID while the provider lives. No
 * thumbnails.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<String, Long> ids = new HashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean video = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (!video && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return cursor;
        }
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStorageDirectory(), video, files);
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(projection[i], file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object column(String name, File file) {
        switch (name) {
            case MediaStore.MediaColumns._ID:
                Long id = ids.get(file.getPath());
                if (id == null) {
                    id = ids.size() + 1L;
                    ids.put(file.getPath(), id);
                }
                return id;
            case MediaStore.MediaColumns.DATA:
                return file.getPath();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return file.getName();
            case MediaStore.MediaColumns.TITLE:
                return file.getName().replaceAll("\\.[^.]*$", "");
            case MediaStore.MediaColumns.SIZE:
                return file.length();
            case MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME:
                return file.getParentFile().getName();
            case MediaStore.Images.ImageColumns.BUCKET_ID:
                return file.getParent().toLowerCase(Locale.ROOT).hashCode();
            case MediaStore.MediaColumns.DATE_ADDED:
            case MediaStore.MediaColumns.DATE_MODIFIED:
                return file.lastModified() / 1000;
            default:
                return null;
        }
    }

    private static void collect(File dir, boolean video, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, video, out);
            } else if (file.getName().toLowerCase(Locale.ROOT)
                    .matches(video ? ".*\\.(mp4|3gp|mkv|avi)" : ".*\\.(jpg|jpeg|png|gif|bmp)")) {
                out.add(file);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = new File(selectionArgs[0]);
        return file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
