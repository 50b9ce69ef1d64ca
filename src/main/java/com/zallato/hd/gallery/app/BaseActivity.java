/*
 * Holds the activity as a Context in a protected field set in onCreate, so subclasses see it only
 * after their call to super.onCreate.
 */
package com.zallato.hd.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the app's screens: keeps the screen as the context its views and helpers use.
 */
public class BaseActivity extends Activity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
