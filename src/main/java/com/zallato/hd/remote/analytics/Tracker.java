/*
 * Buffers events in a separate list per priority. When one list grows past CACHE_LIMIT, a copy is
 * handed to a background HandlerThread, which appends each event to that priority's trace file
 * through a new Logger. The posted task works only on its own copy, while event() keeps filling
 * the emptied list.
 */
package com.zallato.hd.remote.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Tracker {
    private static final int CACHE_LIMIT = 128;
    private HashMap<Integer, ArrayList<Event>> mPendingEventsMap = new HashMap<Integer, ArrayList<Event>>();
    private HandlerThread mThread;
    private Handler mHandler;

    public Tracker() {
        mThread = new HandlerThread("tracker");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Lists exist only for the three PRIORITY_ values; an event with any other priority makes
        // get return null, and event() throws NullPointerException.
        mPendingEventsMap.put(Event.PRIORITY_LOW, new ArrayList<Event>());
        mPendingEventsMap.put(Event.PRIORITY_NORMAL, new ArrayList<Event>());
        mPendingEventsMap.put(Event.PRIORITY_HIGH, new ArrayList<Event>());
    }
    
    public void event(final Event event) {
        ArrayList<Event> pendingEvents = mPendingEventsMap.get(event.priority);
        pendingEvents.add(event);
        
        // A flush happens on the 129th pending event of a priority (129 > 128), not on the 128th.
        if(pendingEvents.size() > CACHE_LIMIT) {
            // Copying and then clearing hands the batch to the task, and later events start a
            // fresh batch in the same list.
            final ArrayList<Event> clone = new ArrayList<Event>();
            clone.addAll(pendingEvents);
            pendingEvents.clear();
            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger logger = null;
                    // Any IOException ends the batch silently: events written before it stay in
                    // the file, the rest are dropped, and finally still closes the stream.
                    try {
                        // Every event in clone has the same priority, so the first one selects the
                        // file; clone holds more than 128 events, so get(0) always succeeds.
                        logger = new Logger(clone.get(0).priority);
                        for(Event e : clone) {
                            e.save(logger);
                        }
                        
                        logger.flush();
                        logger.uploadIfNeeded();
                    } catch (IOException e) {
                    } finally {
                        try {
                            if (logger != null) {
                                logger.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            });
        }
    }
}
