/*
 * Passes error messages with their tag straight to Android's Log.e.
 */
package com.zallato.hd.glui.util;

import android.util.Log;

public final class GlLogger {
    private GlLogger() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
