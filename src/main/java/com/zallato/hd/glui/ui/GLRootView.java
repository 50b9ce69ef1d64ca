/*
 * Bridges the Android view system and the GL tree. A single GLView content pane gets this view's
 * size on layout, a render call with a fresh GLCanvas on each draw, and every key and touch event.
 */
package com.zallato.hd.glui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zallato.hd.glui.gl.GLCanvas;

/**
 * The Android view that shows the GL tree: its content pane is the top page's view, which gets
 * this view's size, its keys and its touches.
 */
public class GLRootView extends View {
    private GLView contentPane;

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentPane(GLView content) {
        contentPane = content;
        if (content != null) {
            content.attachToRoot(this);
            // The new pane is laid out at the current size at once, since onLayout runs only on
            // the next layout pass.
            content.layout(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    public GLView getContentPane() {
        return contentPane;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (contentPane != null) {
            contentPane.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (contentPane != null) {
            // A new GLCanvas is made for every frame.
            contentPane.render(new GLCanvas());
        }
    }

    /** False when the page does not use the key, so that the activity can move the focus on. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go only to the pane; View's own key dispatch is not called.
        return contentPane != null && contentPane.onKey(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no pane, the touch is reported as not handled.
        return contentPane != null && contentPane.dispatchTouchEvent(event);
    }
}
