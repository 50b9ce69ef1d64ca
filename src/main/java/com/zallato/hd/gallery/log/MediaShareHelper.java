/*
 * Builds a NetPushMomentSSIOT from a moment's id, times, author, source, slug and description plus
 * the one saved media, and broadcasts it under ACTION_MEDIA_SAVED with the object in the
 * EXTRA_MOMENT extra.
 */
package com.zallato.hd.gallery.log;

import android.content.Context;
import android.content.Intent;

import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.NetPushMomentSSIOT;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

/**
 * Tells the other apps of the frame that a media of a shared moment (one with a slug) is stored,
 * with the moment and that media as a NetPushMomentSSIOT.
 */
public class MediaShareHelper {
    public static final String ACTION_MEDIA_SAVED = "com.zallato.hd.gallery.action.MEDIA_SAVED";
    public static final String EXTRA_MOMENT = "moment";

    public static void onMediaSaved(Media media, NetPushMoment moment, Context context) {
        NetPushMomentSSIOT shared = new NetPushMomentSSIOT();
        shared.id = moment.id;
        shared.created = moment.created;
        shared.modified = moment.modified;
        shared.author = moment.author;
        shared.source = moment.source;
        shared.slug = moment.slug;
        shared.desc = moment.desc;
        // Only the saved media is sent, not the moment's whole media list.
        shared.media = new Media[]{media};
        // sendBroadcast reaches any receiver registered for the action and returns without waiting
        // for them.
        context.sendBroadcast(new Intent(ACTION_MEDIA_SAVED).putExtra(EXTRA_MOMENT, shared));
    }
}
