/*
 * All work is posted to one push_downloader thread, so downloads and the saves that follow them
 * happen in the order the calls arrived. processMoment fetches every media file and saves the
 * moment's media, then fetches its audio reviews one by one and inserts each. notifyMedia appends
 * a media to the moment before saving it, and notifyReview fetches and inserts a single review.
 * Files are stored under StoragePaths.basePath in a folder for each kind, named by the MD5 of
 * their URL, so a URL that has already been fetched is not fetched again. A failed download or an
 * empty URL gives an empty path instead of an exception.
 */
package com.zallato.hd.gallery.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.StoragePaths;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the files of a moment that arrived from the server (photos with their thumbnails,
 * videos with their snapshot, voices), one at a time on a thread of its own, and once they are
 * on the device hands the moment's media and audio reviews to DatabaseManager, which stores them
 * and tells the gallery and the user.
 */
public class PushNotifier {
    private static final String TAG = "PushNotifier";
    private static PushNotifier instance;

    private final Handler downloader;

    private PushNotifier() {
        HandlerThread thread = new HandlerThread("push_downloader");
        thread.start();
        downloader = new Handler(thread.getLooper());
    }

    public static synchronized PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }
        return instance;
    }

    /** A new moment: its media, then its audio reviews. */
    public void processMoment(final NetPushMoment moment, Context context) {
        downloader.post(new Runnable() {
            @Override
            public void run() {
                // A moment without media saves nothing here, but its reviews are still fetched.
                if (moment.media != null) {
                    for (Media media : moment.media) {
                        fetch(media);
                    }
                    // saveMomentMedia runs after every file has been tried, with the local paths
                    // filled in, whether or not each download worked.
                    DatabaseManager.peekInstance().saveMomentMedia(moment);
                }
                if (moment.reviews != null) {
                    for (Review review : moment.reviews) {
                        if (review.audio != null) {
                            // Only reviews that have audio are fetched and inserted; text reviews
                            // are left as they arrived.
                            fetchReview(review, moment);
                        }
                    }
                }
            }
        });
    }

    /** A media added to a stored moment. */
    public void notifyMedia(final Media media, final NetPushMoment moment) {
        downloader.post(new Runnable() {
            @Override
            public void run() {
                fetch(media);
                // ArrayUtils.add returns a new array with the media at the end, and it also
                // accepts a null array.
                moment.media = ArrayUtils.add(moment.media, media);
                DatabaseManager.peekInstance().saveMomentMedia(moment);
            }
        });
    }

    /** An audio review added to a stored moment. */
    public void notifyReview(final Review review, final NetPushMoment moment) {
        downloader.post(new Runnable() {
            @Override
            public void run() {
                fetchReview(review, moment);
            }
        });
    }

    private void fetchReview(Review review, NetPushMoment moment) {
        // insertReview follows with whatever path came back, including an empty one.
        review.audio.localPath = download(review.audio.src, "audio");
        DatabaseManager.peekInstance().insertReview(review, moment);
    }

    private void fetch(Media media) {
        if (media.photo != null) {
            // Each file is fetched only while its local path is still empty, so a media fetched
            // before keeps its paths.
            if (TextUtils.isEmpty(media.photo.local_origin)) {
                media.photo.local_origin = download(media.photo.src, "photo");
            }
            if (TextUtils.isEmpty(media.photo.local_thumb)) {
                media.photo.local_thumb = download(media.photo.thumb, "thumb");
            }
            if (TextUtils.isEmpty(media.photo.local_small_thumb)) {
                // Small thumbnails share the thumb folder with the thumbnails; their MD5 names
                // keep them apart by URL.
                media.photo.local_small_thumb = download(media.photo.small_thumb, "thumb");
            }
        }
        if (media.video != null) {
            if (TextUtils.isEmpty(media.video.localPath)) {
                media.video.localPath = download(media.video.src, "video");
            }
            if (TextUtils.isEmpty(media.video.snapshotPath)) {
                String snapshot = media.video.snapshotUrl;
                // Without a snapshot URL, the first entry of the snapshot array is used; with
                // neither, download returns an empty path.
                if (snapshot == null && !ArrayUtils.isEmpty(media.video.snapshot)) {
                    snapshot = media.video.snapshot[0].src;
                }
                media.video.snapshotPath = download(snapshot, "thumb");
            }
        }
        if (media.audio != null && TextUtils.isEmpty(media.audio.localPath)) {
            media.audio.localPath = download(media.audio.src, "audio");
        }
    }

    /** Returns the local path of the file at url, or "" when it can't be had. */
    private String download(String url, String folder) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        File dir = new File(StoragePaths.basePath + File.separator + folder);
        // mkdirs returns false for a folder that already exists, so its result is not used; a
        // folder that cannot be made shows up as a failed write below.
        dir.mkdirs();
        // The same URL always gives the same name, so two moments that share a file reuse one
        // copy.
        File file = new File(dir, CommonUtils.md5Hex(url));
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        // Data is written to a .part file and renamed only after the whole stream is read, so an
        // interrupted download leaves only the .part file, which the exists check above does not
        // look at.
        File part = new File(dir, file.getName() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream and returns at least one byte
                // otherwise, so this loop ends only at the end of the data.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            part.renameTo(file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.log(TAG, "download " + url + " failed:" + e);
            // Any failure, whether opening, reading or writing, deletes the partial file and
            // returns the empty path that callers store.
            part.delete();
            return "";
        }
    }
}
