/*
 * Holds one analytics event (id, string map, timestamp, priority) and writes it as one line to a
 * Logger.
 */
package com.zallato.hd.remote.analytics;

import java.io.IOException;
import java.util.HashMap;

public class Event {
    public static final int ID_ACTIVITY_ON_RESUME = 0;
    
    public static final int TYPE_SYSTEM_EVENT = 1;
    public static final int TYPE_SYSTEM_STATUS = 2;
    
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;

    public int id;
    public HashMap<String, String> values = new HashMap<String, String>();
    public long timestamp;
    public int priority;

    @Override
    public String toString() {
        return "id " + id + " value " + values + " priority " + priority;
    }
    
    /**
     * Writes "id timestamp priority values" in UTF-8; values appears in HashMap.toString form, so
     * entry order is unspecified.
     */
    public void save(Logger logger) throws IOException {
        logger.write((id + " " + timestamp + " " + priority + " " + values + "\n").getBytes("UTF-8"));
    }
}
