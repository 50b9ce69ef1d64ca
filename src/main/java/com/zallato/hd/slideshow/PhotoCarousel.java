/*
 * Runs a photo slideshow in a frame holding two panels that swap roles: one shows the current
 * photo while the other, the back face, receives the next one. A self-rescheduling Flipper on the
 * UI thread keeps background PhotoLoadTasks running up to a preload limit. On each flip it takes a
 * decoded bitmap from a queue, puts it on the back panel and plays a transition between the
 * panels. Load tasks record each bitmap's photo id in a synchronized map, which changePhoto reads
 * to update the current id. onAttachedToWindow must find the panels and spinner before the Flipper
 * runs, onLayout must give a nonzero size before loads decode anything, and removeTasks stops the
 * cycle.
 */
package com.zallato.hd.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.slideshow.animation.ExplodeAnimation;
import com.zallato.hd.slideshow.animation.FadeInAnimation;
import com.zallato.hd.slideshow.animation.FadeOutAnimation;
import com.zallato.hd.slideshow.animation.FlipHorizontalToAnimation;
import com.zallato.hd.slideshow.animation.FlipVerticalToAnimation;
import com.zallato.hd.slideshow.animation.SlideOutUnderneathAnimation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

public class PhotoCarousel extends FrameLayout {
    private static final String TAG = "PhotoCarousel";
    private static final boolean DEBUG = false; // Don't ship with this set to true.

    /**
     * Photo id of the bitmap last placed on a panel by changePhoto; it is handed to the quit
     * listener on a tap or fling.
     */
    private int mCurrentId;
    private final PhotoSourcePlexor mPhotoSource;
    /**
     * Bitmap each panel currently shows, keyed by the panel view; canFlip checks it, and
     * changePhoto recycles the entry it replaces.
     */
    private final HashMap<View, Bitmap> mBitmapStore;
    /**
     * Blurred companion returned by SlideView.setBitmap for each panel, recycled together with
     * that panel's old bitmap.
     */
    private final HashMap<View, Bitmap> mBlurStore;
    private final Map<Bitmap, Integer> mBitmapIds;
    /**
     * Decoded bitmaps waiting to be shown, in load order; onPostExecute fills it and changePhoto
     * takes one per flip.
     */
    private final LinkedList<Bitmap> mBitmapQueue;
    /**
     * Load tasks started by maybeLoadMore; finished ones are pruned before the rest count against
     * the preload limit.
     */
    private final LinkedList<PhotoLoadTask> mBitmapLoaders;
    private final int mDropPeriod;
    private final int mFlipDuration;
    private final int mBitmapQueueLimit;
    private final GestureDetector mGestureDetector;
    private final Flipper mFlipper;
    /**
     * The front and back child panels, found in onAttachedToWindow; getBackface works out which
     * one is the back face each time it is asked.
     */
    private final View[] mPanel;

    /**
     * Set by removeTasks; once true, neither scheduleNext nor a finishing load reposts the
     * flipper.
     */
    private boolean mFinished = false;

    private View mSpinner;
    /**
     * Longest and shortest layout side, passed to the photo source as the target size; both stay
     * zero until onLayout runs.
     */
    private int mLongSide;
    private int mShortSide;
    /**
     * Wall-clock time of the last flip that actually ran a transition, used to space flips by the
     * drop period.
     */
    private long mLastFlipTime;
    private int mWidth;
    private int mHeight;
    private int mOrientation;
    private static final int LANDSCAPE = 1;
    private static final int PORTRAIT = 2;

    private Random mRandom;
    private int animType; //0:fadeInOut, 1:explode, 2:flipHorizontal, 3:flipVertical, 4:leftSlideInOut 5:rightSlideInOut

    /**
     * 是否是随机播放
     */
    private boolean isRandom;

    private QuitListener mQuitListener;

    /**
     * Called with the current photo id when the user taps or flings.
     */
    public interface QuitListener {
        void onQuit(int photoId);
    }

    public void setOnQuitListener(QuitListener l) {
        this.mQuitListener = l;
    }

    /** The slideshow starts at the photo with this id. */
    public void startFromId(int photoId) {
        mPhotoSource.startFromId(photoId);
    }

    /** The id of the photo on screen. */
    public int getCurrentId() {
        return mCurrentId;
    }

    /**
     * Reads the drop period, preload limit and flip duration from resources, and creates the photo
     * source over the FlipperDream preferences; the panels are looked up later, in
     * onAttachedToWindow.
     */
    public PhotoCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();
        mDropPeriod = res.getInteger(R.integer.carousel_drop_period);

        /** 默认是随机播放 **/
        isRandom = true;

        mBitmapQueueLimit = res.getInteger(R.integer.num_images_to_preload);
        mFlipDuration = res.getInteger(R.integer.flip_duration);
        mPhotoSource = new PhotoSourcePlexor(getContext(),
                getContext().getSharedPreferences("FlipperDream", Context.MODE_PRIVATE));
        mBitmapStore = new HashMap<View, Bitmap>();
        mBlurStore = new HashMap<View, Bitmap>();
        // Load tasks fill it in the background while the UI thread reads and clears it.
        mBitmapIds = Collections.synchronizedMap(new LinkedHashMap<Bitmap, Integer>());
        mBitmapQueue = new LinkedList<Bitmap>();
        mBitmapLoaders = new LinkedList<PhotoLoadTask>();
        mRandom = new Random();
        mPanel = new View[2];
        mFlipper = new Flipper();
        // Any fling or single tap ends the slideshow by handing the current photo id to the quit
        // listener, so the listener must be set before touches arrive.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Logger.log(TAG, "fling with " + velocityX);
                mQuitListener.onQuit(mCurrentId);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                Logger.log(TAG, "onSingleTapUp " + ev);
                mQuitListener.onQuit(mCurrentId);
                return true;
            }
        });
    }

    // Load a bitmap.
    private class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Each task owns its own options and temp buffer, so concurrent decodes do not share
         * scratch memory.
         */
        private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

        public PhotoLoadTask() {
            mOptions.inTempStorage = new byte[32 * 1024]; // scratch buffer for decoding
        }

        @Override
        public Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;
            // Before onLayout gives a nonzero size there is nothing to scale to, so the task
            // returns null and its post step only reruns the flipper.
            if (mLongSide != 0 && mShortSide != 0) {
                bitmap = mPhotoSource.next(mOptions, mLongSide, mShortSide);
                // The id is read from the photo source right after next, inside the lock. The map
                // keeps insertion order, so when it grows past the preload limit the oldest entry
                // is dropped; with a limit of 3, a fourth id evicts the first.
                synchronized (mBitmapIds) {
                    // Only a decoded bitmap gets an id: a null one would take a slot and evict the
                    // id of a queued bitmap, which changePhoto would then not find.
                    if (bitmap != null) {
                        mBitmapIds.put(bitmap, mPhotoSource.currentId());
                    }
                    if (mBitmapIds.size() > mBitmapQueueLimit) {
                        mBitmapIds.remove(mBitmapIds.keySet().iterator().next());
                    }
                }
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (result != null) {
                // This runs on the UI thread, the same thread that drains the queue in
                // changePhoto.
                mBitmapQueue.offer(result);
            }

            // A finished load runs the flipper at once, so a photo can appear without waiting for
            // the next scheduled tick; after removeTasks it starts no more loads or flips.
            if (!mFinished) {
                mFlipper.run();
            }
        }
    }

    /**
     * One tick of the slideshow, run on the UI thread both from the posted callback and from each
     * finished load.
     */
    class Flipper implements Runnable {
        @Override
        public void run() {
            maybeLoadMore();
            if (mBitmapQueue.isEmpty()) {
                mSpinner.setVisibility(View.VISIBLE);
            } else {
                mSpinner.setVisibility(View.GONE);
            }
            // If the last flip was under a drop period ago, the tick only waits out the rest of
            // it: with a 5000 ms period and 1200 ms elapsed, the next tick comes in 3800 ms.
            long now = System.currentTimeMillis();
            long diff = now - mLastFlipTime;
            if (diff < mDropPeriod) {
                scheduleNext(mDropPeriod - diff);
            } else {
                scheduleNext(mDropPeriod);
                // A flip runs when a new bitmap went onto the back panel, or when the back panel
                // still holds an earlier bitmap to show again; with neither, the flip time is left
                // alone so the next tick tries again.
                if (changePhoto() || canFlip()) {
                    executeAnim();
                    mLastFlipTime = now;
                }
            }
        }

        private void scheduleNext(long delay) {
            // Dropping any pending callback first keeps a single scheduled tick, since loads also
            // call run directly.
            PhotoCarousel.this.removeCallbacks(mFlipper);
            if (!mFinished) {
                PhotoCarousel.this.postDelayed(mFlipper, delay);
            }
        }
    }

    /**
     * Starts at most one new load per call, and only while running loads plus queued bitmaps stay
     * under the preload limit; with a limit of 3, one running task and one queued bitmap, a third
     * load starts, but with two queued none does.
     */
    private void maybeLoadMore() {
        if (!mBitmapLoaders.isEmpty()) {
            // walk the list clearing out the finished tasks
            ListIterator<PhotoLoadTask> it = mBitmapLoaders.listIterator(0);
            while (it.hasNext()) {
                PhotoLoadTask task = it.next();
                if (task.getStatus() == AsyncTask.Status.FINISHED) {
                    it.remove();
                }
            }
        }
        if (mBitmapLoaders.size() + mBitmapQueue.size() < mBitmapQueueLimit) {
            PhotoLoadTask task = new PhotoLoadTask();
            mBitmapLoaders.offer(task);
            task.execute();
        }
    }

    /**
     * Index of the panel that should receive the next photo. When both are visible, during or
     * after a transition, the more transparent panel is the back one; when only panel 0 is
     * visible, panel 1 is.
     */
    private int getBackface() {
        if (mPanel[0].getVisibility() == View.VISIBLE && mPanel[1].getVisibility() == View.VISIBLE) {
            return mPanel[0].getAlpha() < 0.5f ? 0 : 1;
        } else if (mPanel[0].getVisibility() == View.VISIBLE) {
            return 1;
        } else {
            // This covers the case where neither are visible too, which will indicate that it's the
            // first time a photo is being loaded.
            return 0;
        }
    }

    /**
     * True when the back panel already holds a bitmap, which lets a flip go ahead without a new
     * photo.
     */
    private boolean canFlip() {
        return mBitmapStore.containsKey(mPanel[getBackface()]);
    }

    /**
     * Takes the next queued bitmap and places it on the back panel with orientation and size tags.
     * It records the bitmap and its blur in the stores, recycles what that panel showed before and
     * updates mCurrentId. It returns false on an empty queue or on any exception.
     */
    private boolean changePhoto() {
        try {
            boolean didit = false;

            Bitmap next = mBitmapQueue.poll();
            if (next != null) {
                SlideView backPanel = (SlideView) mPanel[getBackface()];
                Bitmap oldBitmap = mBitmapStore.get(backPanel);
                Bitmap oldBlur = mBlurStore.get(backPanel);
                int w = next.getWidth();
                int h = next.getHeight();
                int orientation;
                // Only a strictly wider bitmap counts as landscape; a square one is tagged
                // portrait.
                if (w > h) {
                    orientation = LANDSCAPE;
                } else {
                    orientation = PORTRAIT;
                }
                Bitmap blur = backPanel.setBitmap(next);
                backPanel.setTag(R.id.photo_orientation, new Integer(orientation));
                backPanel.setTag(R.id.photo_width, new Integer(w));
                backPanel.setTag(R.id.photo_height, new Integer(h));

                mBitmapStore.put(backPanel, next);
                mBlurStore.put(backPanel, blur);
                // Old bitmaps are recycled only after the panel has been given the new one and the
                // stores point at it.
                if (oldBitmap != null) {
                    oldBitmap.recycle();
                }
                if (oldBlur != null) {
                    oldBlur.recycle();
                }

                // The id comes from the map filled by the load task that decoded this bitmap.
                mCurrentId = mBitmapIds.get(next);

                didit = true;
            }

            return didit;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Codes 0 to 5 fix a single transition and turn random mode off. Code 6 turns random mode on
     * and keeps the last fixed type as the starting point. Any other code leaves both unchanged.
     * animInterval is passed to the photo source's setMaxQueueSize.
     */
    public void initializeAnimParam(int animInterval, int animType) {
        /** 最多显示多少图~ **/
        mPhotoSource.setMaxQueueSize(animInterval);
        switch (animType) {
            case 0:
                isRandom = false;
                this.animType = 0;
                break;

            case 1:
                isRandom = false;
                this.animType = 1;
                break;

            case 2:
                isRandom = false;
                this.animType = 2;
                break;

            case 3:
                isRandom = false;
                this.animType = 3;
                break;

            case 4:
                isRandom = false;
                this.animType = 4;
                break;

            case 5:
                isRandom = false;
                this.animType = 5;
                break;

            case 6:
                isRandom = true;
                break;

            default:
                break;
        }
    }

    private void executeAnim() {
        // Random mode draws from 0 to 4, and a draw equal to the current type moves one step on
        // instead: a draw of 2 when animType is 2 plays transition 3, and a repeated 4 gives 5.
        if (isRandom) {
            int drawn = mRandom.nextInt(5); //随即值, [0~4]
            if (drawn == animType) {
                if (drawn == 5) {
                    animType = 0;
                } else {
                    animType++;
                }
            } else {
                animType = drawn;
            }
        }
        switch (animType) {
            case 0:
                fadeInOut();
                break;

            case 1:
                explode();
                break;

            case 2:
                flipHorizontal();
                break;

            case 3:
                flipVertical();
                break;

            case 4:
                leftSlideInOut();
                break;

            case 5:
                rightSlideInOut();
                break;

            default:
                break;
        }
    }

    /**
     * 渐变
     */
    private void fadeInOut() {
        // Fade the back panel in and the front panel out.
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;
        FadeInAnimation enter = new FadeInAnimation(mPanel[backface]);
        enter.setDuration(mFlipDuration);
        enter.setInterpolator(new LinearInterpolator());
        FadeOutAnimation exit = new FadeOutAnimation(mPanel[frontface]);
        exit.setDuration(mFlipDuration);
        exit.setInterpolator(new LinearInterpolator());

        // Both fades share the same duration and linear timing and start back to back, so the
        // panels crossfade.
        enter.animate();
        exit.animate();
    }

    /**
     * 爆炸
     */
    private void explode() {
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;

        // Put the outgoing view on top so the new photo is revealed underneath it.
        mPanel[frontface].bringToFront();
        // The back panel is made visible beneath the front one before the front one is animated
        // away.
        mPanel[backface].setVisibility(View.VISIBLE);

        ExplodeAnimation exit = new ExplodeAnimation(mPanel[frontface]);
        exit.setDuration(mFlipDuration);
        exit.animate();
    }

    /**
     * 水平翻转
     */
    private void flipHorizontal() {
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;

        // The flip is built on the outgoing front panel and told which panel to turn to.
        FlipHorizontalToAnimation flip = new FlipHorizontalToAnimation(mPanel[frontface]);
        flip.setFlipToView(mPanel[backface]);
        flip.setDuration(mFlipDuration);
        flip.animate();
    }

    /**
     * 竖直翻转
     */
    private void flipVertical() {
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;

        FlipVerticalToAnimation flip = new FlipVerticalToAnimation(mPanel[frontface]);
        flip.setFlipToView(mPanel[backface]);
        flip.setDuration(mFlipDuration);
        flip.animate();
    }

    /**
     * 左右滑动
     */
    private void leftSlideInOut() {
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;

        // Put the outgoing view on top so the new photo is revealed underneath it.
        mPanel[frontface].bringToFront();
        mPanel[backface].setVisibility(View.VISIBLE);

        SlideOutUnderneathAnimation exit = new SlideOutUnderneathAnimation(mPanel[frontface]);
        exit.setDuration(mFlipDuration);
        /** 表示左滑 **/
        exit.setDirection(1);
        exit.animate();
    }

    /**
     * 右滑动
     */
    private void rightSlideInOut() {
        final int backface = getBackface();
        final int frontface = backface == 0 ? 1 : 0;

        // Put the outgoing view on top so the new photo is revealed underneath it.
        mPanel[frontface].bringToFront();
        mPanel[backface].setVisibility(View.VISIBLE);

        SlideOutUnderneathAnimation exit = new SlideOutUnderneathAnimation(mPanel[frontface]);
        exit.setDuration(mFlipDuration);
        /** 表示右滑 **/
        exit.setDirection(2);
        exit.animate();
    }

    @Override
    public void onAttachedToWindow() {
        // The flipper uses both panels and the spinner, so the layout must contain views with
        // these three ids before the first tick runs.
        mPanel[0] = findViewById(R.id.front);
        mPanel[1] = findViewById(R.id.back);
        mSpinner = findViewById(R.id.spinner);
        mFlipper.run();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs on every layout; the long and short sides let load tasks start decoding, and
        // mOrientation records whether the view is wider than it is tall.
        mHeight = b - t;
        mWidth = r - l;
        mOrientation = (mWidth > mHeight)? LANDSCAPE : PORTRAIT;

        mLongSide = Math.max(mWidth, mHeight);
        mShortSide = Math.min(mWidth, mHeight);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true for every event so the detector receives the whole gesture, not just the
        // down event.
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    private void log(String message) {
    }

    public void pause() {
        // Releases only the photo source; the flipper and the queues keep their state until
        // removeTasks.
        if (mPhotoSource != null) {
            mPhotoSource.release();
        }
    }

    public void removeTasks() {
        // mFinished is set first so that a load finishing later, or a tick already in progress,
        // posts no further tick.
        mFinished = true;
        removeCallbacks(mFlipper); //停止动画线程

        mBitmapQueue.clear(); //清除缓存区内容
        mBitmapLoaders.clear(); // 清除异步加载队列
        mBitmapStore.clear();
        mBlurStore.clear();
        mBitmapIds.clear();
    }
}
