/*
 * Base for time-driven animations. Each advance call turns the elapsed time into clamped progress
 * from 0 to 1, optionally reshapes it through the interpolator, and passes it to applyProgress.
 * startTime holds the state: -2 means stopped, -1 means armed to start at the next advance, and
 * any other value is the actual start time.
 */
package com.zallato.hd.glui.animation;

import android.view.animation.Interpolator;

import com.zallato.hd.glui.util.Utils;

public abstract class Animation {
    private long startTime = -2;
    private int duration;
    private Interpolator interpolator;

    protected abstract void applyProgress(float progress);

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Arms the animation; its start time is taken from the first advance call that follows.
     */
    public void reset() {
        startTime = -1;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isStarted() {
        return startTime != -2;
    }

    /**
     * @return false if the animation has finished or was not started
     * @param time the current time
     */
    public boolean advance(long time) {
        if (startTime == -2) {
            return false;
        }

        if (startTime == -1) {
            startTime = time;
        }

        int elapsed = (int) (time - startTime);
        float progress = elapsed / (float) duration;
        progress = Utils.clamp(progress, 0.0f, 1.0f);
        float interpolatedProgress = interpolator != null
                ? interpolator.getInterpolation(progress)
                : progress;
        applyProgress(interpolatedProgress);
        // The final frame still applies clamped progress 1 before the animation marks itself
        // stopped.
        if (elapsed >= duration) {
            startTime = -2;
        }
        return startTime != -2;
    }
}
