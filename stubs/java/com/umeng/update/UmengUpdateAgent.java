package com.umeng.update;

import android.content.Context;

/** Stand-in for the Umeng update SDK (not served): finds no update. */
public class UmengUpdateAgent {
    public static void forceUpdate(Context context) {
    }
}
