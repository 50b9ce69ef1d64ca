/*
 * Turns a pushed moment into a MediaMessage at construction; send then posts it as a system
 * notification showing the author's display name and the media count. The notification is tagged
 * with the moment id, so a second push for the same moment replaces the first.
 */
package com.zallato.hd.gallery.message.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.entity.message.MediaMessage;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

/** Tells the user that a pushed moment's media arrived, with a notification. */
public class MomentPushMessage {
    private final MediaMessage message;

    public MomentPushMessage(NetPushMoment moment) {
        // A moment without an author yields a null user, name and avatar instead of failing.
        String user = moment.author == null ? null : moment.author.username;
        String name = moment.author == null ? null : moment.author.getDisplayName();
        String avatar = moment.author == null ? null : moment.author.avatar;
        // A missing media array counts as zero media.
        message = new MediaMessage(user, name, avatar, "moment", moment.id,
                moment.media == null ? 0 : moment.media.length, moment.created);
    }

    public void send(Context context) {
        // setWhen expects milliseconds, so the created time is taken as seconds and multiplied by
        // 1000.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.moment_push_message, message.display_name, message.num))
                .setWhen(message.created * 1000)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify("MomentPush", message.momentId, notification);
    }
}
