/*
 * Image view that can draw soft shadows along the four edges of its drawable. At construction it
 * renders four strip bitmaps, each 10 pixels thick and as long as the screen side, shaded by a
 * gradient from transparent to translucent black. onDraw skips everything if the bitmap drawable's
 * bitmap has been recycled. Otherwise it draws the image and, when shadowEnabled is true, places
 * the strips just outside a rectangle of the drawable's intrinsic size centred on the screen.
 */
package com.zallato.hd.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;

public class ShadowImageView extends ImageView {
    private Bitmap topShadow;
    private Bitmap bottomShadow;
    private Bitmap leftShadow;
    private Bitmap rightShadow;
    /**
     * Used only to blit the finished strips in onDraw, apart from the gradient paint built in
     * initShadows.
     */
    private Paint paint = new Paint();
    private boolean shadowEnabled;

    public ShadowImageView(Context context) {
        this(context, null);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadows();
    }
    
    /**
     * Strips are sized from the screen dimensions rather than from the view, so each one spans the
     * full screen width or height.
     */
    private void initShadows() {
        int screenWidth = GalleryApp.getInstance().getScreenWidth();
        int screenHeight = GalleryApp.getInstance().getScreenHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // The top strip runs from transparent at y 0 to alpha 0x37 at y 10, so it is darkest along
        // its bottom row, next to the image's top edge.
        LinearGradient shader = new LinearGradient(0, 0, 0, 10, Color.TRANSPARENT, 0x37000000, TileMode.REPEAT);
        paint.setShader(shader);
        topShadow = Bitmap.createBitmap(screenWidth, 10, Config.ARGB_8888);
        new Canvas(topShadow).drawRect(new Rect(0, 0, screenWidth, 10), paint);

        // The left strip is darkest at x 10, its right edge, which sits against the image's left
        // side.
        shader = new LinearGradient(0, 0, 10, 0, Color.TRANSPARENT, 0x37000000, TileMode.REPEAT);
        paint.setShader(shader);
        leftShadow = Bitmap.createBitmap(10, screenHeight, Config.ARGB_8888);
        new Canvas(leftShadow).drawRect(new Rect(0, 0, 10, screenHeight), paint);
        
        // The right strip reverses the gradient so that its dark column at x 0 touches the image's
        // right edge.
        shader = new LinearGradient(0, 0, 10, 0, 0x37000000, Color.TRANSPARENT, TileMode.REPEAT);
        paint.setShader(shader);
        rightShadow = Bitmap.createBitmap(10, screenHeight, Config.ARGB_8888);
        new Canvas(rightShadow).drawRect(new Rect(0, 0, 10, screenHeight), paint);

        // The bottom strip is darkest along its top row, next to the image's bottom edge.
        shader = new LinearGradient(0, 0, 0, 10, 0x37000000, Color.TRANSPARENT,Shader.TileMode.REPEAT);
        paint.setShader(shader);
        bottomShadow = Bitmap.createBitmap(screenWidth, 10, Config.ARGB_8888);
        new Canvas(bottomShadow).drawRect(new Rect(0, 0, screenWidth, 10), paint);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap makes the canvas throw, so the whole draw, image included, is
        // skipped and logged instead.
        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmd = (BitmapDrawable) getDrawable();
            if (bmd != null && bmd.getBitmap() != null && bmd.getBitmap().isRecycled()) {
                Logger.log("DATA", "draw recycled bitmap.");
                return;
            }
        }
        super.onDraw(canvas);
        if (getDrawable() != null && shadowEnabled) {
            int screenWidth = GalleryApp.getInstance().getScreenWidth();
            int screenHeight = GalleryApp.getInstance().getScreenHeight();
            // The rectangle is centred on the screen and uses the drawable's intrinsic size. For
            // example, a 1080x1920 screen and a 600x400 drawable give left 241, right 840, top 761
            // and bottom 1160.
            int centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            int w = getDrawable().getIntrinsicWidth();
            int h = getDrawable().getIntrinsicHeight();
            int left = centerX - w / 2 + 1;
            int right = centerX + w / 2;
    
            int top = centerY - h / 2 + 1;
            int bottom = centerY + h / 2;
            // Horizontal strips start at x 0 and vertical ones at y 0, so they cross the whole
            // screen. Top and left are offset by 10 so they end just before the image, while right
            // and bottom begin at the edge coordinates.
            canvas.drawBitmap(topShadow, 0, top - 10, paint);
            canvas.drawBitmap(leftShadow, left - 10, 0, paint);
            canvas.drawBitmap(rightShadow, right, 0, paint);
            canvas.drawBitmap(bottomShadow, 0, bottom, paint);
        }
    }
}
