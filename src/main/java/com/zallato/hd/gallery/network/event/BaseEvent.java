package com.zallato.hd.gallery.network.event;

/**
 * Base for events that can report which class made the request.
 */
public class BaseEvent {

    // Class of the request that produced this event
    protected Class mReqClass;

    /**
     * Null unless a subclass constructor assigns mReqClass.
     */
    public Class getReqClass() {
        return mReqClass;
    }

}
