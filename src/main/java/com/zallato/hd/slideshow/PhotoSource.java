/*
 * Keeps a queue of image descriptions that subclasses find, and hands out one decoded bitmap per
 * next() call. The queue is filled from findImages when it runs dry, or rebuilt from
 * findImagesStartFromId. Decoding reads the subclass's stream into memory, picks a power-of-two
 * sample size for the requested screen sides, then rotates the result by the image's orientation.
 * All access to the queue locks on the queue itself, so different threads can refill and poll it.
 */
package com.zallato.hd.slideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.glui.util.GlLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Base of the slideshow's photo sources: keeps a queue of images found by the subclass and
 * decodes the next one to the screen's size on request.
 */
public abstract class PhotoSource {
    private static final String TAG = "PhotoTable.PhotoSource";
    /**
     * Images queued at most until setMaxQueueSize; the slide show count a device reports by
     * default.
     */
    private static final int DEFAULT_MAX_QUEUE_SIZE = 30;

    public class ImageData {
        public String id;
        public String url;
        /** Clockwise rotation in degrees that shows the image upright. */
        public int orientation;

        /**
         * Belongs to the outer source, which is why ImageData is an inner class: the stream comes
         * from the source that found the image.
         */
        InputStream getStream(int maxSize) {
            return PhotoSource.this.getStream(this, maxSize);
        }
    }

    public class AlbumData {
    }

    protected final Context mContext;
    /**
     * Used only as the log tag for queue messages; it starts as TAG and subclasses may replace it.
     */
    protected String mSourceName;
    /**
     * Guarded by its own monitor in every method that reads or changes it.
     */
    private final LinkedList<ImageData> mImageQueue;
    private int mMaxQueueSize;
    /**
     * Written by next() outside the lock and read by currentId().
     */
    private int mCurrentId;

    public PhotoSource(Context context, SharedPreferences settings) {
        mSourceName = TAG;
        mContext = context;
        mImageQueue = new LinkedList<ImageData>();
        mMaxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        // Takes effect only on the next fill or restart; images already queued stay.
        mMaxQueueSize = maxQueueSize;
    }

    /** The queue starts again at the image with this id, then goes round the others. */
    public void startFromId(int photoId) {
        synchronized (mImageQueue) {
            // Queued images are dropped before the restart, so the next image handed out is the
            // one with photoId, if the subclass returns it first.
            mImageQueue.clear();
            mImageQueue.addAll(findImagesStartFromId(mMaxQueueSize, photoId));
        }
    }

    protected void fillQueue() {
        synchronized (mImageQueue) {
            log(mSourceName, "filling queue");
            // Tops the queue up to the maximum. With a maximum of 30 and 12 images queued, it asks
            // for 18. Calling it from next() while holding the lock is fine because Java monitors
            // are reentrant.
            mImageQueue.addAll(findImages(mMaxQueueSize - mImageQueue.size()));
            log(mSourceName, "queue contains: " + mImageQueue.size() + " items.");
        }
    }

    /**
     * Decodes the next queued image, refilling the queue from the start when it has run dry, so
     * the images come round again. Returns null when there is none or it can't be read.
     */
    public Bitmap next(BitmapFactory.Options options, int longSide, int shortSide) {
        ImageData imageData;
        synchronized (mImageQueue) {
            if (mImageQueue.isEmpty()) {
                fillQueue();
            }
            // poll() gives null when even the refill found nothing.
            imageData = mImageQueue.poll();
        }
        if (imageData == null) {
            return null;
        }
        // Requires the id to be a decimal integer string; it becomes the value that currentId()
        // returns.
        mCurrentId = Integer.parseInt(imageData.id);
        return load(imageData, options, longSide, shortSide);
    }

    /**
     * The id of the image that the last next() call decoded.
     */
    public int currentId() {
        return mCurrentId;
    }

    /**
     * Subsamples by powers of two while the image stays at least as large as the screen, then
     * turns it upright.
     */
    private Bitmap load(ImageData data, BitmapFactory.Options options, int longSide, int shortSide) {
        // Passes the long screen side as maxSize; a null stream counts as unreadable.
        InputStream in = data.getStream(longSide);
        if (in == null) {
            return null;
        }
        try {
            // The whole image is buffered because it is decoded twice, once for bounds and once
            // for pixels, and a stream can't be read twice.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();

            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            // The caller's options object is reused across images, so the sample size is reset. A
            // leftover value would scale the reported bounds and the loop below.
            options.inSampleSize = 1;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int rawLongSide = Math.max(options.outWidth, options.outHeight);
            int rawShortSide = Math.min(options.outWidth, options.outHeight);
            // Doubles the sample size while the next halving still covers both sides, comparing
            // long side with long side so orientation doesn't matter. For a 4000×3000 image on a
            // 1920×1080 screen, 2 passes (2000 ≥ 1920, 1500 ≥ 1080) but 4 fails (1000 < 1920), so
            // the image decodes at 2000×1500.
            while (rawLongSide / (options.inSampleSize * 2) >= longSide
                    && rawShortSide / (options.inSampleSize * 2) >= shortSide) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // Null when the bytes can't be decoded; that null is returned as is.
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (image != null && data.orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(data.orientation);
                // createBitmap with filtering on smooths the rotated pixels. It can hand back the
                // source bitmap itself, which is why the recycle below checks identity.
                Bitmap upright = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                if (upright != image) {
                    image.recycle();
                }
                image = upright;
            }
            return image;
        } catch (IOException e) {
            GlLogger.error(TAG, "can't read " + data.url + ": " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void log(String tag, String message) {
        Logger.log(tag, message);
    }

    public abstract Collection<AlbumData> findAlbums();

    public abstract Collection<ImageData> findImagesStartFromId(int howMany, int photoId);

    /**
     * howMany is the number of free places in the queue; with an empty queue it is the full
     * maximum.
     */
    protected abstract Collection<ImageData> findImages(int howMany);

    /**
     * May return null, which load() treats as an unreadable image.
     */
    protected abstract InputStream getStream(ImageData data, int maxSize);
}
