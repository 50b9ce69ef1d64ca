/*
 * A push message about a moment, carrying the acting user's name, display name, avatar, action,
 * moment id, count and creation time. It reports the creation time through PushMessage.created.
 */
package com.zallato.hd.gallery.entity.message;

public class MediaMessage implements PushMessage {
    public String user;
    public String display_name;
    public String avatar;
    public String action;
    public int momentId;
    public int num;
    public long created;

    /**
     * The id argument is stored as momentId.
     */
    public MediaMessage(String user, String display_name, String avatar, String action, int id, int num, long created) {
        this.user = user;
        this.display_name = display_name;
        this.avatar = avatar;
        this.action = action;
        this.momentId = id;
        this.num = num;
        this.created = created;
    }

    @Override
    public long created() {
        return created;
    }

    /**
     * Treats two messages as the same when user and action match, ignoring moment id, count and
     * time. Because it takes a MediaMessage, it overloads rather than overrides Object.equals and
     * is chosen only when the argument's static type is MediaMessage.
     */
    public boolean equals(MediaMessage message) {
        if (message == null) return false;
        if (user.equals(message.user) && action.equals(message.action)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "MediaMessage{" +
                "user='" + user + '\'' +
                ", display_name='" + display_name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", action='" + action + '\'' +
                ", momentId=" + momentId +
                ", num=" + num +
                ", created=" + created +
                '}';
    }
}
