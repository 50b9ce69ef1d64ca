/*
 * Callbacks run on whichever thread DataEventBus is using: its loader thread for loads and local
 * rescans, and the caller's thread for change notices. The lists may be singletons from
 * Collections, which cannot be modified.
 */
package com.zallato.hd.gallery.data;

import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.net.NetPushMoment;

import java.util.List;

/** What DataEventBus tells its callbacks as it loads the database and as the data changes. */
public interface DatabaseCallback {
    void onLoadStart();

    void onLoadEnd();

    void onMomentsAddedOrUpdated(List<NetPushMoment> moments);

    void onMediaAdded(List<MediaInfo> mis);

    void onMediaUpdated(List<MediaInfo> mis);

    void onVoiceAdded(int id, Media media);

    void onTagAdded(List<Tag> tags);

    void onTagUpdated(List<Tag> tags);
}
