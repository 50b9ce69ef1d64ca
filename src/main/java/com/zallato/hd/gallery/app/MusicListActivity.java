package com.zallato.hd.gallery.app;

import android.app.Activity;

// placeholder until its issue lands
public class MusicListActivity extends Activity {
}
