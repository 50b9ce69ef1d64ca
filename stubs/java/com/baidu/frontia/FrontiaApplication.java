package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

/** Stand-in for the Baidu Frontia push SDK (not served): there is no push service to set up. */
public class FrontiaApplication extends Application {
    public static void initFrontiaApplication(Context context) {
    }
}
