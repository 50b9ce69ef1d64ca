/*
 * Lazily builds one Volley RequestQueue on the GalleryApp context and lets every caller add
 * requests to it.
 */
package com.zallato.hd.remote.service;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zallato.hd.gallery.GalleryApp;

/** The remote service's one Volley queue; answers are delivered on the main thread. */
public class HttpRequestQueue {
    private static HttpRequestQueue sInstance;
    private final RequestQueue mQueue;

    private HttpRequestQueue() {
        mQueue = Volley.newRequestQueue(GalleryApp.getInstance());
    }

    /**
     * synchronized so that two first callers can't each build a queue.
     */
    public static synchronized HttpRequestQueue getInstance() {
        if (sInstance == null) {
            sInstance = new HttpRequestQueue();
        }
        return sInstance;
    }

    public <T> Request<T> add(Request<T> request) {
        // Returns the request it was given, as Volley's add does.
        return mQueue.add(request);
    }
}
