/*
 * A vertical bar whose filled part spans the visible share of the content; setScroll stores the
 * range, hides the view when everything fits and requests a redraw.
 */
package com.zallato.hd.gallery.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows which part of a page's content is on screen; hidden while all of it fits. */
public class ScrollBar extends View {
    private final Paint paint = new Paint();
    private int position;
    private int extent;
    private int total;

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x80FFFFFF);
    }

    /** The content from position to position + extent, of total, is on screen. */
    public void setScroll(int position, int extent, int total) {
        this.position = position;
        this.extent = extent;
        this.total = total;
        // Visible only when total exceeds extent; equal values, where the content fits exactly,
        // hide it.
        setVisibility(total > extent ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing when total is zero, which would divide by zero. Example: height 300,
        // position 100, extent 200 and total 600 fill from 50 to 150; the min keeps the bottom at
        // the view's end when position plus extent passes total.
        if (total > 0) {
            canvas.drawRect(0, getHeight() * (float) position / total, getWidth(),
                    getHeight() * (float) Math.min(total, position + extent) / total, paint);
        }
    }
}
