/*
 * PushManager calls match on the thread that received the push and calls handleMessage later on
 * its own worker thread.
 */
package com.zallato.hd.remote.service;

import com.zallato.hd.remote.service.message.PushMessage;

/** Handles the push messages whose type it matches. */
public interface MessageHandler {
    boolean match(PushMessage message);

    void handleMessage(PushMessage message);
}
