/*
 * Sets up the application object once per process and hands shared helpers out through getters.
 * onCreate records the singleton first, then checks the current process name. A process whose name
 * contains "bdservice" gets only the FrontiaApplication setup and returns, so the helpers,
 * preferences, database and screen metrics stay unset there. Every other process picks the API
 * base address from debug mode, registers the ActiveAndroid model classes and reads the display
 * metrics. It then builds the preferences, ImageCache, CacheManager and DataStore instances that
 * the getters return.
 */
package com.zallato.hd.gallery;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.baidu.frontia.FrontiaApplication;
import com.zallato.hd.gallery.log.CacheManager;
import com.zallato.hd.gallery.log.DataStore;
import com.zallato.hd.gallery.log.ImageCache;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.StoragePaths;
import com.zallato.hd.gallery.entity.AudioMetaData;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.Friend;
import com.zallato.hd.gallery.entity.Group;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaAuthor;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.MediaTag;
import com.zallato.hd.gallery.entity.MomentAuthor;
import com.zallato.hd.gallery.entity.Music;
import com.zallato.hd.gallery.entity.PhotoMetadata;
import com.zallato.hd.gallery.entity.PrebuiltAuthor;
import com.zallato.hd.gallery.entity.PrebuiltReview;
import com.zallato.hd.gallery.entity.QQUser;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.Role;
import com.zallato.hd.gallery.entity.Source;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.VideoMetadata;
import com.zallato.hd.gallery.entity.Voip;
import com.zallato.hd.gallery.entity.net.BusinessAd;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.glui.app.GalleryAppImpl;
import com.zallato.hd.remote.service.Utils;

import java.io.File;

public class GalleryApp extends GalleryAppImpl {
    /**
     * Assigned in onCreate before the process check, so getInstance returns this object in every
     * process once onCreate has run, and null before that.
     */
    private static GalleryApp instance;

	public static GalleryApp getInstance() {
		return instance;
	}

	/**
	 * These four stay null in the push service process because onCreate returns before creating
	 * them, so the getters return null there.
	 */
	private ImageCache account;
	private DataStore dataStore;
	private CacheManager cacheManager;
	private SharedPreferences preferences;
	/**
	 * Starts at 0 and changes only through setState.
	 */
	private int state = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
		// The test below matches a substring, so any process whose name contains the marker takes
		// the early return.
		String processName = CommonUtils.getProcessName(this, android.os.Process.myPid());
		if (processName.contains("bdservice")) {
			// The push service process only needs the Frontia setup
			FrontiaApplication.initFrontiaApplication(this);
			return;
		}
		// The chained assignment gives both static fields the same address: the development host
		// in debug mode, otherwise the release host.
		StoragePaths.BASE_URL = StoragePaths.baseUrl = Utils.isDebugMode(this) ? "http://api.dev.example" : "http://api.example";
        initActiveAndroid();
        initScreenMetrics();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        account = new ImageCache(this);
        cacheManager = new CacheManager(this);
        dataStore = new DataStore();
		CommonUtils.logDisplayMetrics(getApplicationContext());
    }

	/**
	 * Set on the first initActiveAndroid call and never cleared, even when initialization throws.
	 */
	private boolean dbInitialized;

    /**
     * Can be called again after onCreate, and skips work only if an earlier call ran and the
     * database file still exists. Example: the first call runs setup, a second call with the file
     * present returns at once, and a second call after the file was deleted runs setup again.
     */
    public void initActiveAndroid() {
    	Logger.log("GalleryApplication", "initActiveAndroid");
		File file = getDatabasePath("launcher_gallery.db");
		if (dbInitialized && file.exists()) {
			return;
		}
		dbInitialized = true;
        try {
            Configuration.Builder builder = new Configuration.Builder(this);
            builder.addModelClass(NetPushMoment.class);
            builder.addModelClass(Author.class);
            builder.addModelClass(Source.class);
            builder.addModelClass(Role.class);
            builder.addModelClass(Voip.class);
            builder.addModelClass(Media.class);
            builder.addModelClass(PhotoMetadata.class);
            builder.addModelClass(AudioMetaData.class);
            builder.addModelClass(VideoMetadata.class);
            builder.addModelClass(Review.class);
            builder.addModelClass(MomentAuthor.class);
            builder.addModelClass(MediaAuthor.class);
            builder.addModelClass(Friend.class);
            builder.addModelClass(Group.class);
            builder.addModelClass(QQUser.class);
            builder.addModelClass(Tag.class);
            builder.addModelClass(MediaTag.class);
            builder.addModelClass(BusinessAd.class);
            builder.addModelClass(Music.class);
            builder.addModelClass(MediaInfo.class);
            builder.addModelClass(PrebuiltReview.class);
            builder.addModelClass(PrebuiltAuthor.class);
            // Any exception is printed and swallowed, so onCreate carries on while the flag above
            // stays set.
            ActiveAndroid.initialize(builder.create());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private float density;
	private int screenWidth;
	private int screenHeight;
    private boolean isLargeScreen;

    private void initScreenMetrics() {
        isLargeScreen = getResources().getBoolean(R.bool.is_large_screen);
        // Read once here: width and height describe the display at startup, and nothing shown
        // updates them.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
		// Android calls onTerminate only in emulated processes, so on devices this dispose
		// normally does not run.
		ActiveAndroid.dispose();
    }

    /**
     * Returns the ImageCache built in onCreate.
     */
    public ImageCache getAccount() {
        return account;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public DataStore getDataStore() {
		return dataStore;
	}

	public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Pixel width captured by initScreenMetrics; it stays 0 in the push service process, where the
     * metrics are never read.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

	public void setState(int state) {
		this.state = state;
	}
}
