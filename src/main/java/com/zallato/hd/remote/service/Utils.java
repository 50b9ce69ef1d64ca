/*
 * Reads and writes the account state that RemoteService keeps in the default SharedPreferences,
 * with variants that need no Context and use the GalleryApp instance. It also holds helpers for
 * remote commands: query parsing, joining Wi-Fi, renaming the album and formatting data sizes.
 * Reads return null, or 0 for the account id, until sign-in has stored a value.
 */
package com.zallato.hd.remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.utils.NetworkUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the remote service keeps of the device's account, and its helpers. */
public class Utils {

    /** The device runs against the development API when the system property says so. */
    public static boolean isDebugMode(Context context) {
        // False when the property is unset.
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

    /**
     * The same stored token, read through the GalleryApp instance for callers without a Context.
     */
    public static String token() {
        return token(GalleryApp.getInstance());
    }

    public static int accountId() {
        // 0 means that no account id has been stored yet.
        return preferences(GalleryApp.getInstance()).getInt(Constants.SP_KEY_ACCOUNT_ID, 0);
    }

    /** The device's bind number, which the server knows it by in the remote-action replies. */
    public static String bindNo(Context context) {
        return preferences(context).getString(Constants.SP_KEY_SQUIRREL_NO, null);
    }

    public static void setBind(Context context, boolean bound) {
        // commit writes synchronously, so the flag is stored by the time this returns.
        preferences(context).edit().putBoolean(Constants.SP_KEY_BOUND, bound).commit();
    }

    /** A query string "a=1&b=x%20y" as its names and their decoded values; empty for none. */
    public static Map<String, List<String>> splitQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        try {
            // Duplicate names collect their values in order, and the map keeps first-seen order,
            // e.g. "a=1&a=2&b" gives a=[1, 2], b=[null].
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                // A pair with no '=', or one starting with '=', is taken whole as the name with a
                // null value; a value keeps any later '=', so "a=1=2" gives a the value "1=2".
                // URLDecoder also turns '+' into a space.
                String key = URLDecoder.decode(index > 0 ? pair.substring(0, index) : pair, "UTF-8");
                String value = index > 0 ? URLDecoder.decode(pair.substring(index + 1), "UTF-8") : null;
                if (!params.containsKey(key)) {
                    params.put(key, new ArrayList<String>());
                }
                params.get(key).add(value);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return params;
    }

    /** Joins the Wi-Fi network of this name with the password of its type (Constants.WIFI_TYPE_*). */
    public static boolean handleWifiConnect(Context context, String ssid, String pwd, int type) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID wrapped in double quotes; the WEP key and the
        // pre-shared key below are quoted the same way to mark them as ASCII text.
        config.SSID = "\"" + ssid + "\"";
        if (type == Constants.WIFI_TYPE_WEP) {
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == Constants.WIFI_TYPE_WPA || type == Constants.WIFI_TYPE_WAPI) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // Any other type is joined as an open network, and pwd is not used.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        Log.d(Constants.TAG, "wifi connect " + ssid + " type " + type + " network " + networkId);
        // addNetwork gives -1 on failure, and the check keeps enableNetwork from being called with
        // it; passing true to enableNetwork disables the other networks.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /** Joins the saved Wi-Fi networks again. */
    public static boolean handleWifiConnect(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the result of WifiManager.reconnect; no network is added.
        return wifiManager.reconnect();
    }

    /** Renames the frame's album: the account's display name on the server, then here. */
    public static boolean handleRename(Context context, String token, String name) {
        try {
            // The server is updated first; if that throws, the local albumname setting is left
            // unchanged and false is returned.
            NetworkUtilities.updateDisplayName(token, name);
        } catch (Exception e) {
            Log.e(Constants.TAG, "rename failed", e);
            return false;
        }
        Settings.System.putString(context.getContentResolver(), "albumname", name);
        return true;
    }

    /**
     * A size in M as text: above 1024 in G, cut (not rounded) to two decimals, e.g. "2100.0" gives
     * "2.05 G"; up to 1024 the text itself, "512.5" gives "512.5 M"; empty or null gives "0".
     */
    public static String formatDataString(String dataSize) {
        if (TextUtils.isEmpty(dataSize)) {
            return "0";
        }
        // Text that is not a number makes parseFloat throw NumberFormatException to the caller.
        float dataCount = Float.parseFloat(dataSize);
        // 1024 itself stays in M: "1024" gives "1024 M".
        if (dataCount <= 1024) {
            return dataSize + " M";
        }
        String data = String.valueOf(dataCount / 1024);
        // Cuts after two decimals: 2100 / 1024 prints as 2.0507..., which becomes "2.05"; "2048"
        // gives "2.0", which has fewer decimals and is kept.
        if (data.contains(".") && (data.length() - data.lastIndexOf(".")) > 3) {
            data = data.substring(0, data.lastIndexOf(".") + 3);
        }
        return data + " G";
    }
}
