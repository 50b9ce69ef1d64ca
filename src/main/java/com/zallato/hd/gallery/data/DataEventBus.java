/*
 * Fans the gallery's data out to a list of DatabaseCallbacks. reloadMedia and notifyDataChanged
 * post their work to the single data_loader thread, so full reloads and local rescans run one
 * after another. The notify methods for media, moments and tags call the callbacks directly on the
 * caller's thread. Every MediaInfo is built here: from a moment's media by toMediaInfo, from
 * MediaLibrary items as LOCAL, and from a resource array as PREBUILT. The callback list is
 * copy-on-write, so a callback can be registered while a loop runs on another thread, though it
 * may miss that pass.
 */
package com.zallato.hd.gallery.data;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.HandlerThread;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaInfo.MediaType;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.VideoMetadata;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the gallery's data (the database's moments, media, voices and tags, the local media of
 * MediaLibrary and the prebuilt items) into MediaInfos and hands them, and every later change, to
 * the registered callbacks. Loads run on a thread of their own; the other calls come from any
 * thread and call the callbacks on it.
 */
public class DataEventBus {
    private static final String TAG = "DataEventBus";
    private static DataEventBus instance;

    /**
     * Each loop walks a snapshot of the list, so a callback registered in the middle of a loop
     * only hears later events.
     */
    private final List<DatabaseCallback> callbacks = new CopyOnWriteArrayList<DatabaseCallback>();
    private final Handler loader;

    private DataEventBus() {
        HandlerThread thread = new HandlerThread("data_loader");
        thread.start();
        // No code here quits the thread; the singleton keeps it and its handler for as long as the
        // instance lives.
        loader = new Handler(thread.getLooper());
    }

    public static synchronized DataEventBus getInstance() {
        if (instance == null) {
            instance = new DataEventBus();
        }
        return instance;
    }

    public void register(DatabaseCallback callback) {
        // Registering the same callback twice keeps one entry, so it is not called twice for one
        // event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** Loads everything again: the load's start, what it found, then its end. */
    public void reloadMedia() {
        loader.post(new Runnable() {
            @Override
            public void run() {
                for (DatabaseCallback callback : callbacks) {
                    callback.onLoadStart();
                }
                try {
                    // Within a load, moments come first (with their voices and media), then the
                    // tags are read, then the local and prebuilt media are handed on, and the tags
                    // are handed on only after that.
                    loadMoments();
                    List<Tag> tags = new Select().from(Tag.class).execute();
                    addMedias(loadLocalMedias());
                    addMedias(loadPrebuiltMedias());
                    for (DatabaseCallback callback : callbacks) {
                        callback.onTagAdded(tags);
                    }
                } catch (Exception e) {
                    Logger.log(TAG, "reloadMedia error:" + e);
                    e.printStackTrace();
                }
                for (DatabaseCallback callback : callbacks) {
                    callback.onLoadEnd();
                }
            }
        });
    }

    /** The local media were read again: hands the ones MediaLibrary now holds on. */
    public void notifyDataChanged() {
        loader.post(new Runnable() {
            @Override
            public void run() {
                // Only onMediaAdded is called, with the full local list again, and there is no
                // load start or end around it.
                addMedias(loadLocalMedias());
            }
        });
    }

    /** A media of the moment was saved: a voice, or a media to add or replace. */
    public void notifyMediaChanged(NetPushMoment moment, Media media) {
        // Runs on the caller's thread, unlike the loads.
        List<NetPushMoment> moments = Collections.singletonList(moment);
        for (DatabaseCallback callback : callbacks) {
            callback.onMomentsAddedOrUpdated(moments);
        }
        // A media that has audio is a voice of the moment; it goes to onVoiceAdded and never into
        // the media lists.
        if (media.audio != null) {
            for (DatabaseCallback callback : callbacks) {
                callback.onVoiceAdded(moment.id, media);
            }
        } else {
            List<MediaInfo> infos = Collections.singletonList(toMediaInfo(moment, media));
            // The same one-item list is sent both as added and as updated.
            addMedias(infos);
            for (DatabaseCallback callback : callbacks) {
                callback.onMediaUpdated(infos);
            }
        }
    }

    /** The moment's reviews or likes changed: its media are handed on again. */
    public void notifyMomentChanged(NetPushMoment moment) {
        List<MediaInfo> infos = new ArrayList<MediaInfo>();
        if (moment.media != null) {
            for (Media media : moment.media) {
                // Voices are left out.
                if (media.audio == null) {
                    infos.add(toMediaInfo(moment, media));
                }
            }
        }
        List<NetPushMoment> moments = Collections.singletonList(moment);
        for (DatabaseCallback callback : callbacks) {
            callback.onMomentsAddedOrUpdated(moments);
            // Each callback gets the moment and then its media before the next callback is called.
            // An empty list still goes out when the moment has no media.
            callback.onMediaUpdated(infos);
        }
    }

    public void notifyTagChanged(Tag tag) {
        List<Tag> tags = Collections.singletonList(tag);
        for (DatabaseCallback callback : callbacks) {
            callback.onTagUpdated(tags);
        }
    }

    private void addMedias(List<MediaInfo> infos) {
        for (DatabaseCallback callback : callbacks) {
            callback.onMediaAdded(infos);
        }
    }

    private void loadMoments() {
        List<NetPushMoment> moments = new Select().from(NetPushMoment.class).execute();
        List<MediaInfo> infos = new ArrayList<MediaInfo>();
        for (NetPushMoment moment : moments) {
            // queryRelateTables is called before moment.media is read below.
            moment.queryRelateTables();
            for (Media media : moment.media) {
                // Media deleted on the device are skipped, whether they are voices or photos.
                if (media.localDeleted) {
                    continue;
                }
                if (media.audio != null) {
                    for (DatabaseCallback callback : callbacks) {
                        callback.onVoiceAdded(moment.id, media);
                    }
                } else {
                    infos.add(toMediaInfo(moment, media));
                }
            }
        }
        // For every callback, the moments go out after their voices and before their media.
        for (DatabaseCallback callback : callbacks) {
            callback.onMomentsAddedOrUpdated(moments);
        }
        addMedias(infos);
    }

    private static MediaInfo toMediaInfo(NetPushMoment moment, Media media) {
        // The moment's fields travel with each of its media; only the last argument, the media's
        // own like, comes from the media itself.
        MediaInfo mi = new MediaInfo(MediaType.MOMENT, media, moment.id, moment.created, moment.author,
                moment.source, moment.albums, moment.desc, moment.reviews, moment.like, media.like);
        mi.textDescRead = moment.textDescRead;
        mi.audioDescRead = moment.audioDescRead;
        return mi;
    }

    private static List<MediaInfo> loadLocalMedias() {
        List<MediaInfo> infos = new ArrayList<MediaInfo>();
        for (MediaLibrary.MediaItem item : new ArrayList<MediaLibrary.MediaItem>(MediaLibrary.getInstance().getItems())) {
            Media media = new Media();
            media.id = item.mediaId;
            // lastModified is in milliseconds, so dividing by 1000 gives seconds; a file that does
            // not exist gives 0.
            media.created = new File(item.path).lastModified() / 1000;
            // Items of type 2 become videos; every other type is taken as a photo with its
            // thumbnail.
            if (item.type == 2) {
                media.video = new VideoMetadata();
                media.video.localPath = item.path;
            } else {
                media.photo = new PhotoMetadata();
                media.photo.local_origin = item.path;
                media.photo.local_thumb = item.thumbnailPath;
            }
            infos.add(new MediaInfo(MediaType.LOCAL, media, 0, media.created, null, null, null, null, null,
                    null, null));
        }
        return infos;
    }

    /**
     * The photos that ship with the app, less those the user deleted (one bit each, by position,
     * in "pref_key_prebuilt_delete"), with their stored reviews and likes.
     */
    private static List<MediaInfo> loadPrebuiltMedias() {
        List<MediaInfo> infos = new ArrayList<MediaInfo>();
        GalleryApp app = GalleryApp.getInstance();
        int deleted = app.getPreferences().getInt("pref_key_prebuilt_delete", 0);
        TypedArray photos = app.getResources().obtainTypedArray(R.array.prebuilt_photos);
        for (int index = 0; index < photos.length(); index++) {
            // Bit n marks photo n as deleted. For example, deleted = 5 (binary 101) skips photos 0
            // and 2 and loads photo 1. Only the first 32 positions can be marked in an int.
            if ((deleted & (1 << index)) != 0) {
                continue;
            }
            int resId = photos.getResourceId(index, 0);
            Media media = new Media();
            // The resource id serves as both the media id and the moment id, and size holds the
            // photo's position in the array.
            media.id = resId;
            media.size = index;
            MediaInfo mi = new MediaInfo(MediaType.PREBUILT, media, resId, 0, null, null, null, null, null, null,
                    null);
            mi.query();
            infos.add(mi);
        }
        // The TypedArray is recycled once every entry has been read.
        photos.recycle();
        return infos;
    }
}
