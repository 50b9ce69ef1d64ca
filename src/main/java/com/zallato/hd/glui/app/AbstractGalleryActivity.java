/*
 * Base activity that owns one StateManager and one DataManager for its lifetime, and forwards
 * pause, save-state and destroy to the state manager after the framework's own handling.
 */
package com.zallato.hd.glui.app;

import android.app.Activity;
import android.os.Bundle;

import com.zallato.hd.gallery.R;
import com.zallato.hd.glui.data.DataManager;
import com.zallato.hd.glui.ui.GLRootView;

/**
 * An activity that shows a stack of pages in its GLRootView (id gl_root_view). Its onCreate adds
 * no content; the stack is saved with the instance state and follows the activity's lifecycle.
 */
public abstract class AbstractGalleryActivity extends Activity {
    /**
     * Built with the activity itself during field initialisation, before onCreate runs.
     */
    private final StateManager stateManager = new StateManager(this);
    private final DataManager dataManager = new DataManager();

    public StateManager getStateManager() {
        return stateManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    /** What resumes and pauses the pages with the activity. */
    public StateManager getLifecycleManager() {
        // The same object as getStateManager; the two names give one manager.
        return stateManager;
    }

    public GLRootView getGLRoot() {
        // Looked up on each call, so it is null until a layout holding gl_root_view has been set.
        return (GLRootView) findViewById(R.id.gl_root_view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, so the pages are paused after the activity has been.
        stateManager.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateManager.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stateManager.destroy();
    }
}
