/*
 * Keeps a tree of views, each placed by its bounds in its parent's coordinates. layout stores the
 * bounds and, by default, stretches every child over the whole view. render draws the children in
 * add order, moving the canvas to each child's corner so the child draws in its own coordinates.
 * Keys go to children in add order until one uses them, while touches go in reverse order, so the
 * child drawn last, on top, is asked first. attachToRoot passes the root down so that invalidate
 * on any attached view reaches it.
 */
package com.zallato.hd.glui.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zallato.hd.glui.gl.GLCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of the GL tree that a GLRootView shows: its bounds inside its parent, its children, its
 * drawing, and the keys and touches that reach it.
 */
public class GLView {
    /**
     * Position in the parent's coordinates; a child's left and top are the offset used for drawing
     * and for touches.
     */
    private final Rect bounds = new Rect();
    private final List<GLView> components = new ArrayList<GLView>();
    /**
     * Null until attachToRoot runs; while it is null, invalidate does nothing.
     */
    private GLRootView root;

    public void addComponent(GLView component) {
        components.add(component);
    }

    public int getComponentCount() {
        return components.size();
    }

    public GLView getComponent(int index) {
        return components.get(index);
    }

    void attachToRoot(GLRootView root) {
        this.root = root;
        for (GLView component : components) {
            component.attachToRoot(root);
        }
    }

    public int getWidth() {
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    /** The views here draw over a black root. */
    public int getBackgroundColor() {
        return Color.BLACK;
    }

    public void layout(int left, int top, int right, int bottom) {
        // Compared before set overwrites the old bounds, so onLayout learns whether anything
        // moved.
        boolean changed = bounds.left != left || bounds.top != top || bounds.right != right
                || bounds.bottom != bottom;
        bounds.set(left, top, right, bottom);
        onLayout(changed, left, top, right, bottom);
    }

    /** By default every child fills this view. */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (GLView component : components) {
            // Children are laid out in this view's own coordinates, e.g. layout(10, 20, 110, 70)
            // gives each child (0, 0, 100, 50).
            component.layout(0, 0, right - left, bottom - top);
        }
    }

    public void invalidate() {
        if (root != null) {
            root.invalidate();
        }
    }

    protected void render(GLCanvas canvas) {
        for (GLView component : components) {
            // save and restore keep one child's translation from carrying over to the next
            // sibling.
            canvas.save();
            canvas.translate(component.bounds.left, component.bounds.top);
            component.render(canvas);
            canvas.restore();
        }
    }

    /** A key for this view; by default it goes to the children until one uses it. */
    protected boolean onKey(KeyEvent event) {
        for (GLView component : components) {
            if (component.onKey(event)) {
                return true;
            }
        }
        return false;
    }

    /** The touch goes to the topmost child under it, in that child's coordinates, then here. */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (int i = components.size() - 1; i >= 0; i--) {
            GLView component = components.get(i);
            if (component.bounds.contains(x, y)) {
                // Example: a child at (10, 20) gets a touch at (15, 25) as (5, 5); the offset is
                // undone afterwards so later siblings and onTouch see this view's coordinates.
                event.offsetLocation(-component.bounds.left, -component.bounds.top);
                boolean handled = component.dispatchTouchEvent(event);
                event.offsetLocation(component.bounds.left, component.bounds.top);
                if (handled) {
                    return true;
                }
            }
        }
        return onTouch(event);
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }
}
