/*
 * Thin static wrappers over android.util.Log: log and info write at info level, debug and d at
 * debug level, verbose at verbose level and e at error level.
 */
package com.zallato.hd.gallery.log;

import android.util.Log;

/** The app's log: each call takes a tag and a message and writes them to android.util.Log. */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
