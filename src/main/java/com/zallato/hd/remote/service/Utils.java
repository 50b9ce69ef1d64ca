package com.zallato.hd.remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.remote.data.Constants;

/** What the remote service keeps of the device's account, and its helpers. */
public class Utils {

    /** The device runs against the development API when the system property says so. */
    public static boolean isDebugMode(Context context) {
        return SystemProperties.getBoolean("persist.zallato.devmode", false);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String accountName(Context context) {
        return preferences(context).getString(Constants.SP_KEY_ACCOUNT_NAME, null);
    }

    public static String password(Context context) {
        return preferences(context).getString(Constants.SP_KEY_PASSWORD, null);
    }

    public static String token(Context context) {
        return preferences(context).getString(Constants.SP_KEY_TOKEN, null);
    }

    public static String token() {
        return token(GalleryApp.getInstance());
    }

    public static int accountId() {
        return preferences(GalleryApp.getInstance()).getInt(Constants.SP_KEY_ACCOUNT_ID, 0);
    }

    /** The device's bind number, which the server knows it by in the remote-action replies. */
    public static String bindNo(Context context) {
        return preferences(context).getString(Constants.SP_KEY_SQUIRREL_NO, null);
    }
}
