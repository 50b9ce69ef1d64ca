/*
 * An ImageView that fits the photo whole and first paints, under it, a copy shrunk sixteen times
 * and stretched with filtering until it covers the panel. The smooth upscale of that tiny copy
 * makes the blur. setBitmap makes the copy and returns it, so the caller owns both bitmaps.
 */
package com.zallato.hd.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One panel of the carousel: shows a photo whole, over a blurred copy of it that fills the rest
 * of the panel.
 */
public class SlideView extends ImageView {
    /** The blurred copy is this many times smaller than the photo, and drawn stretched. */
    private static final int BLUR_FACTOR = 16;

    /**
     * Bitmap filtering interpolates when the tiny copy is stretched, which gives a soft blur
     * instead of blocky pixels.
     */
    private final Paint mBlurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mBlurMatrix = new Matrix();
    /**
     * Null until the first setBitmap; the caller is responsible for recycling it.
     */
    private Bitmap mBlur;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Shows the bitmap and returns its blurred companion, which the caller recycles together
     * with the bitmap.
     */
    public Bitmap setBitmap(Bitmap bitmap) {
        // A 1920×1080 photo gives a 120×67 copy. Math.max keeps each side at least 1 px, so a
        // photo 10 px wide still gives a 1 px wide copy.
        mBlur = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_FACTOR),
                Math.max(1, bitmap.getHeight() / BLUR_FACTOR), true);
        setImageBitmap(bitmap);
        return mBlur;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBlur != null) {
            // Scaled to cover the whole panel, centred.
            float scale = Math.max(getWidth() / (float) mBlur.getWidth(), getHeight() / (float) mBlur.getHeight());
            // On a 1280×720 panel with a 120×67 copy, the scale is max(10.67, 10.75) = 10.75. The
            // copy becomes about 1290×720 and shifts 5 px left to stay centred.
            mBlurMatrix.setScale(scale, scale);
            mBlurMatrix.postTranslate((getWidth() - mBlur.getWidth() * scale) / 2, (getHeight() - mBlur.getHeight() * scale) / 2);
            canvas.drawBitmap(mBlur, mBlurMatrix, mBlurPaint);
        }
        // Drawn after the blur so that the sharp photo lies on top.
        super.onDraw(canvas);
    }
}
