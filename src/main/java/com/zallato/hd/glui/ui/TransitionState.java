/*
 * Holds one process-wide flag, set by begin() and cleared by end(); it is volatile so a write on
 * one thread is seen on others.
 */
package com.zallato.hd.glui.ui;

/** Whether a page transition is running: begun by a transition, ended when it stops. */
public final class TransitionState {
    private static volatile boolean running;

    private TransitionState() {
    }

    public static void begin() {
        running = true;
    }

    public static void end() {
        running = false;
    }
}
