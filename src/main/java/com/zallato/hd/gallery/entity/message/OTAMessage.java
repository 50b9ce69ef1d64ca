/*
 * A push message that carries nothing but its creation time.
 */
package com.zallato.hd.gallery.entity.message;

public class OTAMessage implements PushMessage {
    public long created;

    public OTAMessage(long created) {
        this.created = created;
    }

    @Override
    public long created() {
        return created;
    }
}
