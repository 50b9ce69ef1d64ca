/*
 * Keeps a stack of ActivePage objects for one activity and drives their life cycle. open creates a
 * page, pushes it and shows it; close pauses and destroys a page; show puts a page's root pane
 * into the GL root. The resumed flag mirrors the activity: pages get onResume and onPause only
 * while it is set, and only the top page is ever resumed. saveState and restoreFromState store the
 * stack as class names with data bundles and rebuild it in the same order.
 */
package com.zallato.hd.glui.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The stack of pages: the top one is shown in the GL root and gets the keys. startState puts a
 * page in place of the top one, pushState on top of it.
 */
public class StateManager {
    private static final String KEY_STACK = "page-stack";
    private final AbstractGalleryActivity activity;
    private final Stack<ActivePage> stack = new Stack<ActivePage>();
    /**
     * Mirrors the activity's resumed state; resume and pause each act once and ignore repeats.
     */
    private boolean resumed;

    StateManager(AbstractGalleryActivity activity) {
        this.activity = activity;
    }

    public void startState(Class<? extends ActivePage> klass, Bundle data) {
        if (!stack.isEmpty()) {
            // The old top is popped and closed before the new page is created, so the stack size
            // stays the same.
            close(stack.pop());
        }
        open(klass, data);
    }

    public void pushState(Class<? extends ActivePage> klass, Bundle data) {
        // The page below is paused only if it was resumed; it stays on the stack, and finishState
        // shows it again.
        if (!stack.isEmpty() && resumed) {
            stack.peek().onPause();
        }
        open(klass, data);
    }

    /** Removes the page, which must be the top one, and shows the one below. */
    public void finishState(ActivePage page) {
        // A page that is not the top is ignored, so finishing the same page twice does nothing.
        if (stack.isEmpty() || stack.peek() != page) {
            return;
        }
        close(stack.pop());
        if (!stack.isEmpty()) {
            show(stack.peek());
        }
    }

    public ActivePage getTopState() {
        return stack.isEmpty() ? null : stack.peek();
    }

    public int getStateCount() {
        return stack.size();
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            if (!stack.isEmpty()) {
                stack.peek().onResume();
            }
        }
    }

    void pause() {
        if (resumed) {
            resumed = false;
            if (!stack.isEmpty()) {
                stack.peek().onPause();
            }
        }
    }

    void saveState(Bundle outState) {
        ArrayList<Bundle> pages = new ArrayList<Bundle>();
        // A Stack iterates from bottom to top, so the list holds pages in push order.
        for (ActivePage page : stack) {
            Bundle entry = new Bundle();
            entry.putString("class", page.getClass().getName());
            entry.putBundle("data", page.data);
            pages.add(entry);
        }
        outState.putParcelableArrayList(KEY_STACK, pages);
    }

    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        ArrayList<Bundle> pages = inState.getParcelableArrayList(KEY_STACK);
        if (pages == null) {
            return;
        }
        for (Bundle entry : pages) {
            try {
                // Pages are opened in saved order, so the last one ends up on top as the content
                // pane. A class name that no longer loads fails with IllegalStateException.
                open((Class<? extends ActivePage>) Class.forName(entry.getString("class")),
                        entry.getBundle("data"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void destroy() {
        // Pages are closed from the top down.
        while (!stack.isEmpty()) {
            close(stack.pop());
        }
    }

    private void open(Class<? extends ActivePage> klass, Bundle data) {
        ActivePage page;
        try {
            // newInstance needs a public no-argument constructor; any failure here becomes
            // IllegalStateException.
            page = klass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // activity and data are set before onCreate so it can use them. The page is pushed only
        // after onCreate returns.
        page.activity = activity;
        page.data = data;
        page.onCreate(data);
        stack.push(page);
        show(page);
    }

    private void show(ActivePage page) {
        activity.getGLRoot().setContentPane(page.rootPane);
        if (resumed) {
            page.onResume();
        }
    }

    private void close(ActivePage page) {
        if (resumed) {
            page.onPause();
        }
        page.onDestroy();
    }
}
