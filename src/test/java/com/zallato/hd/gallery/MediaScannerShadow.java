/*
 * Replaces MediaScannerConnection.scanFile with a queue instead of scanning. Each request is kept
 * as a two-slot array holding its paths and its listener. finishScans later drains the queue in
 * request order, appends every path to scanned and calls the listener with a null Uri. reset
 * empties both lists between tests.
 */
package com.zallato.hd.gallery;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the media scanner, which Robolectric only records: it keeps the scans the app asks for,
 * and the host helper finishes them (each path's completion goes to the app's listener). Tests
 * that need scans put it in with {@code @Config(shadows = MediaScannerShadow.class)}.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    /**
     * Slot 0 of each entry is the paths array and slot 1 is the listener, which may be null. This
     * list's monitor is the lock used by all three methods.
     */
    private static final List<Object[]> pending = new ArrayList<Object[]>();
    /** Every path the app asked to scan. */
    public static final List<String> scanned = new ArrayList<String>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        synchronized (pending) {
            pending.add(new Object[]{paths, callback});
        }
    }

    static void reset() {
        synchronized (pending) {
            pending.clear();
            scanned.clear();
        }
    }

    /**
     * Copies and clears the queue under the lock, then calls listeners outside it. A listener that
     * starts another scan therefore adds to a fresh queue, which this call does not finish.
     */
    static void finishScans() {
        List<Object[]> scans;
        synchronized (pending) {
            scans = new ArrayList<Object[]>(pending);
            pending.clear();
        }
        for (Object[] scan : scans) {
            for (String path : (String[]) scan[0]) {
                scanned.add(path);
                if (scan[1] != null) {
                    ((MediaScannerConnection.OnScanCompletedListener) scan[1]).onScanCompleted(path, null);
                }
            }
        }
    }
}
