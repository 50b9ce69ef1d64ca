/*
 * Common type for push messages, each of which reports its creation time as a long.
 */
package com.zallato.hd.gallery.entity.message;

public interface PushMessage {
    long created();
}
