/*
 * Gathers device state (battery, storage, data traffic, sound, display, date, Wi-Fi, Bluetooth,
 * build, mobile data and album name) into string-keyed maps or JSON arrays, and writes some of
 * those settings back. Most readers query a system service or `Settings.System` freshly on each
 * call, but battery values come from fields that a broadcast receiver, registered in the
 * constructor, keeps updating. The constructor also opens a network stats session and loads
 * network policies, so any failure there stops construction. Some flags go out as Boolean values
 * and others as the strings "true"/"false", depending on the method.
 */
package com.zenlevan.pad.remote.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicyManager;
import android.net.NetworkTemplate;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zallato.hd.remote.data.Constants;
import com.zenlevan.pad.remote.net.ChartData;
import com.zenlevan.pad.remote.net.NetworkPolicyEditor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A new instance registers its own battery receiver on the given context, so each instance adds
 * another registration.
 */
public class DeviceInfo {

    /**
     * Written by `BatteryReceiver` and read by `battery()`; it holds 0 until the receiver has run
     * once.
     */
    private int mBatteryPercentage;
    /**
     * Raw `BatteryManager` status code, or `BATTERY_STATUS_UNKNOWN` when the broadcast carries no
     * status.
     */
    private int mBatteryStatus;
    /**
     * Streams that `sound()` and `volume()` report, in this order: alarm, music, ring.
     */
    private static final int[] mAudioTypes = new int[]{
            AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_RING,
    };
    private Context mContext;
    private AudioManager mAudioManager;
    private WifiManager mWifiManager;
    private BluetoothAdapter mBluetoothAdapter;
    private INetworkStatsSession mStatsSession;
    private INetworkStatsService mStatsService;
    private NetworkPolicyEditor mPolicyEditor;
    /**
     * System property key whose value, when set, replaces the SIM subscriber id in
     * `getActiveSubscriberId`.
     */
    private static final String TEST_SUBSCRIBER_PROP = "test.subscriberid";
    private long[] mLimitBytes;
    private ChartData mChartData;
    private NetworkPolicyManager mPolicyManager;
    private NetworkTemplate mTemplate;
    private static final int CYCLE_RANGE_OVER_WEEK = 4;
    private static final int LOADER_CHART_DATA = 2;
    private static final int POLICY_NULL_FLAG = -2;

    /**
     * The context is kept for the life of this object and used for every settings and service
     * lookup below.
     */
    public DeviceInfo(Context context) {
        mContext = context;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // `ACTION_BATTERY_CHANGED` is a sticky broadcast, so the receiver gets the current battery
        // state soon after registering, not only on the next change.
        context.registerReceiver(new BatteryReceiver(), intentFilter);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Gets the network stats service by binder lookup and wraps it in its AIDL interface.
        mStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
        try {
            // A `RemoteException` here is rethrown unchecked, so a failed session makes the
            // constructor throw.
            mStatsSession = mStatsService.openSession();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        // Must run after `mContext` is set, because `NetworkPolicyManager.from` needs it.
        initPolicy();
        mLimitBytes = new long[1];
    }

    /**
     * Inner (non-static) receiver so it can write the enclosing instance's battery fields
     * directly.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checks the action explicitly, though the filter only lets this action through.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer math truncates: level 33 with scale 70 gives 3300/70 = 47, and level 45
                // with scale 50 gives 90.
                mBatteryPercentage = level * 100 / scale;
                mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);

            }
        }
    }

    /**
     * Reads only the cached receiver fields and makes no system query, so it returns 0/0 until the
     * first broadcast is handled.
     */
    public HashMap<String, Object> battery() {
        HashMap<String, Object> batteryMap = new HashMap<>();
        batteryMap.put("percentage", mBatteryPercentage);
        batteryMap.put("state", mBatteryStatus);
        return batteryMap;
    }


    /**
     * Sizes come from `StatFs` on the external storage root: block count times block size, in
     * bytes.
     */
    public HashMap<String, Object> storage() {
        HashMap<String, Object> storageMap = new HashMap<>();
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        long availableBlocks = statFs.getAvailableBlocks();
        // Products use long operands, so 4096-byte blocks times 1,000,000 blocks gives
        // 4,096,000,000 without int overflow.
        long totalStorage = totalBlocks * blockSize;
        long availableStorage = availableBlocks * blockSize;
        // Used space counts the blocks that are not available, reserved ones included.
        long usedStorage = (totalBlocks - availableBlocks) * blockSize;

        storageMap.put("total", totalStorage);
        storageMap.put("used", usedStorage);
        return storageMap;
    }


    /**
     * Traffic figures come from three custom `Settings.System` strings; a non-numeric stored value
     * makes the parse calls throw `NumberFormatException`.
     */
    public HashMap<String, Object> traffic() {
        HashMap<String, Object> trafficMap = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();

        String used = Settings.System.getString(contentResolver, "data_used");
        String remain = Settings.System.getString(contentResolver, "data_remain");

        String check = Settings.System.getString(contentResolver, "data_check");

        // Missing or empty values count as 0 for the total.
        float dataUsed = TextUtils.isEmpty(used) ? 0.0f : Float.parseFloat(used);

        float dataRemain = TextUtils.isEmpty(remain) ? 0.0f : Float.parseFloat(remain);

        // Total is used plus remain as a float string; used "300" and remain "900" give "1200.0",
        // which `formatDataString` turns into "1.17 G".
        String usage = String.valueOf(dataUsed + dataRemain);

        // With no stored check time, the current wall-clock time in milliseconds is reported.
        long dataCheck = TextUtils.isEmpty(check) ? System.currentTimeMillis() : Long.parseLong(check);

        trafficMap.put("total", formatDataString(usage));
        // Passes the raw remain string, so "900" becomes "900 M" and an unset value becomes "0".
        trafficMap.put("remain", formatDataString(remain));
        trafficMap.put("time", dataCheck);
        return trafficMap;
    }

    /**
     * Touch flags go out as the strings "true"/"false", and the volume list has the same shape as
     * `volume()`.
     */
    public HashMap<String, Object> sound() {
        HashMap<String, Object> soundMap = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        // Treats a setting as on only when it equals 1; missing keys default to off.
        boolean touchSound = Settings.System.getInt(contentResolver,
                Settings.System.SOUND_EFFECTS_ENABLED, 0) == 1;
        boolean touchVibration = Settings.System.getInt(contentResolver,
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
        soundMap.put("touch_sound", String.valueOf(touchSound));
        soundMap.put("touch_vibration", String.valueOf(touchVibration));
        JSONArray array = new JSONArray();
        for (int type : mAudioTypes) {
            HashMap<String, Object> map = new HashMap<>();
            int current = mAudioManager.getStreamVolume(type);
            int max = mAudioManager.getStreamMaxVolume(type);
            map.put("type", type);
            map.put("current", current);
            map.put("max", max);

            JSONObject json = new JSONObject(map);
            array.put(json);
        }
        soundMap.put("volume_list", array);
        return soundMap;
    }

    /**
     * Each entry holds the stream type constant, its current index and its maximum index, taken
     * live from `AudioManager`.
     */
    public JSONArray volume() {
        JSONArray array = new JSONArray();
        for (int type : mAudioTypes) {
            HashMap<String, Object> map = new HashMap<>();
            int current = mAudioManager.getStreamVolume(type);
            int max = mAudioManager.getStreamMaxVolume(type);
            map.put("type", type);
            map.put("current", current);
            map.put("max", max);

            JSONObject json = new JSONObject(map);
            array.put(json);
        }
        return array;
    }

    /**
     * Writes any `Settings.System` key the caller names, with no check on the key or the range of
     * the value.
     */
    public void setDisplay(String type, int value) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Settings.System.putInt(contentResolver, type, value);
    }

    /**
     * Float overload for settings stored as floats, such as font scale.
     */
    public void setDisplay(String type, float value) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Settings.System.putFloat(contentResolver, type, value);
    }


    /**
     * Mixes standard display settings with custom slide-show and eco-mode keys; the defaults (30
     * slides, 6-second interval) apply only when a key is absent.
     */
    public HashMap<String, Object> display() {
        HashMap<String, Object> display = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        int brightness = Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS, 0);
        int autoBrightness = Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        int timeout = Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, 0);
        float fontScale = Settings.System.getFloat(mContext.getContentResolver(),
                Settings.System.FONT_SCALE, 1.0f);

        int slideNum = Settings.System.getInt(contentResolver,
                "slide_show_count", 30);
        int slideTime = Settings.System.getInt(contentResolver,
                "slide_show_timeintervals", 6);
        int slideMode = Settings.System.getInt(contentResolver,
                "slide_show_effect", 0);
        int autoBackgroundLight = Settings.System.getInt(mContext.getContentResolver(),
                "screen_brightness_eco_mode", 0);
        display.put("brightness", brightness);
        display.put("auto_brightness", autoBrightness == 1);
        // Timeout is stored in milliseconds and reported in whole seconds, so 30000 becomes 30.
        display.put("timeout", timeout / 1000);
        display.put("font_size", fontScale);
        display.put("slide_num", slideNum);
        display.put("slide_time", slideTime);
        display.put("slide_mode", slideMode);
        // Eco mode counts as on only for the value 2, so 1 reports false.
        display.put("auto_background_light", autoBackgroundLight == 2);
        return display;
    }

    /**
     * The date string uses the device's locale-dependent short date format, and the time zone uses
     * its default long display name.
     */
    public HashMap<String, Object> date() {
        HashMap<String, Object> timeMap = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        int auto = Settings.System.getInt(contentResolver,
                Settings.System.AUTO_TIME, 0);
        // A missing 12/24 setting is reported as 12.
        int format = Settings.System.getInt(contentResolver,
                Settings.System.TIME_12_24, 12);
        Calendar calendar = Calendar.getInstance();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);

        timeMap.put("auto_adjust", auto == 1);
        timeMap.put("date", dateFormat.format(calendar.getTime()));
        timeMap.put("timezone", calendar.getTimeZone().getDisplayName());
        timeMap.put("time_format", format);
        return timeMap;
    }

    /**
     * Returns the requested state, or false when there is no `WifiManager`; the result of
     * `setWifiEnabled` is not checked.
     */
    public boolean wifi(boolean flag) {
        if (mWifiManager == null) {
            flag = false;
        } else {
            mWifiManager.setWifiEnabled(flag);
        }
        return flag;
    }

    /**
     * Same scan listing as `wifi()`, but `wifi_enabled` echoes the caller's flag, so it can run
     * right after a toggle before the hardware state changes.
     */
    public HashMap<String, Object> getWifi(boolean flag) {
        HashMap<String, Object> wifiMap = new HashMap<>();
        List<String> listedSsids = new ArrayList<>();
        if (mWifiManager != null) {
            JSONArray wifiList = new JSONArray();
            // stays null unless wifi is enabled and connected
            JSONArray wifiInfos = null;
            if (mWifiManager.isWifiEnabled()) {
                if (mWifiManager.getConnectionInfo() != null
                        && !TextUtils.isEmpty(mWifiManager.getConnectionInfo().getSSID())) {
                    String ssid = mWifiManager.getConnectionInfo().getSSID();
                    // `WifiInfo.getSSID` wraps a UTF-8 name in double quotes, so the first and
                    // last characters are cut off to compare with the unquoted scan SSID:
                    // "\"Home\"" becomes Home.
                    String connectWifi = ssid.substring(1, ssid.length() - 1);
                    List<ScanResult> listOfAllWifi = mWifiManager.getScanResults();
                    for (ScanResult scanResult : listOfAllWifi) {
                        // Skips hidden (empty) SSIDs, ad-hoc IBSS networks, one fixed driver
                        // warning entry and entries with an all-zero BSSID.
                        if (scanResult.SSID == null || scanResult.SSID.length() == 0 ||
                                scanResult.capabilities.contains("[IBSS]") || scanResult.SSID.equals("NVRAM WARNING: Err = 0x10") || scanResult.BSSID.equals("00:00:00:00:00:00")) {
                            continue;
                        }
                        HashMap<String, Object> wifi = new HashMap<>();
                        wifi.put("ssid", scanResult.SSID);
                        wifi.put("pwd", "");
                        wifi.put("is_connect", String.valueOf(connectWifi.equals(scanResult.SSID)));
                        wifi.put("has_pwd", String.valueOf(isEncrypted(scanResult)));
                        wifi.put("is_online", "true");
                        // Maps the RSSI onto 4 buckets, so signal strength is a string from "0" to
                        // "3".
                        wifi.put("signal_strength", String.valueOf(WifiManager.calculateSignalLevel(scanResult.level, 4)));
                        wifi.put("encrpt_type", getEncryptType(scanResult));

                        // Duplicate SSIDs collapse to the first scan result seen, so the signal
                        // and encryption shown come from whichever access point the scan listed
                        // first.
                        if (!listedSsids.contains(scanResult.SSID)) {
                            JSONObject json = new JSONObject(wifi);
                            wifiList.put(json);
                            listedSsids.add(scanResult.SSID);
                        }
                    }
                    wifiInfos = wifiList;
                }
            }
            // Null `wifiInfos` means Wi-Fi is off or not connected, while an empty array means
            // connected with no usable scan results.
            wifiMap.put("wifiInfos", wifiInfos);
            wifiMap.put("wifi_enabled", flag);
        } else {
            // The whole map is null when the device has no Wi-Fi service, so callers must check
            // for null.
            wifiMap = null;
        }
        return wifiMap;
    }

    /**
     * Reports the manager's own enabled state, unlike `getWifi`, which echoes the caller's flag.
     */
    public HashMap<String, Object> wifi() {
        HashMap<String, Object> wifiMap = new HashMap<>();
        List<String> listedSsids = new ArrayList<>();
        if (mWifiManager != null) {
            JSONArray wifiList = new JSONArray();
            // stays null unless wifi is enabled and connected
            JSONArray wifiInfos = null;
            if (mWifiManager.isWifiEnabled()) {
                if (mWifiManager.getConnectionInfo() != null
                        && !TextUtils.isEmpty(mWifiManager.getConnectionInfo().getSSID())) {
                    String ssid = mWifiManager.getConnectionInfo().getSSID();
                    String connectWifi = ssid.substring(1, ssid.length() - 1);
                    List<ScanResult> listOfAllWifi = mWifiManager.getScanResults();
                    for (ScanResult scanResult : listOfAllWifi) {
                        if (scanResult.SSID == null || scanResult.SSID.length() == 0 || scanResult.capabilities.contains("[IBSS]") || scanResult.SSID.equals("NVRAM WARNING: Err = 0x10") || scanResult.BSSID.equals("00:00:00:00:00:00")) {
                            continue;
                        }
                        HashMap<String, Object> wifi = new HashMap<>();
                        wifi.put("ssid", scanResult.SSID);
                        wifi.put("pwd", "");
                        wifi.put("is_connect", String.valueOf(connectWifi.equals(scanResult.SSID)));
                        wifi.put("has_pwd", String.valueOf(isEncrypted(scanResult)));
                        wifi.put("is_online", "true");
                        wifi.put("signal_strength", String.valueOf(WifiManager.calculateSignalLevel(scanResult.level, 4)));
                        wifi.put("encrpt_type", getEncryptType(scanResult));
                        if (!listedSsids.contains(scanResult.SSID)) {
                            JSONObject json = new JSONObject(wifi);
                            wifiList.put(json);
                            listedSsids.add(scanResult.SSID);
                        }
                    }
                    wifiInfos = wifiList;
                }
            }
            wifiMap.put("wifiInfos", wifiInfos);
            wifiMap.put("wifi_enabled", mWifiManager.isWifiEnabled());
        } else {
            wifiMap = null;
        }
        return wifiMap;
    }

    /**
     * Returns the requested state, or false with no adapter; `enable()`/`disable()` run
     * asynchronously and their return values are ignored.
     */
    public boolean bt(boolean flag) {
        if (mBluetoothAdapter == null) {
            flag = false;
        } else {
            if (flag) {
                mBluetoothAdapter.enable();
            } else {
                mBluetoothAdapter.disable();
            }
        }
        return flag;
    }

    /**
     * No adapter reports the same as an adapter that is switched off.
     */
    public HashMap<String, Object> bt() {
        HashMap<String, Object> btMap = new HashMap<>();
        if (mBluetoothAdapter == null) {
            btMap.put("enabled", false);
        } else {
            btMap.put("enabled", mBluetoothAdapter.isEnabled());
        }
        return btMap;
    }

    public HashMap<String, Object> version() {
        HashMap<String, Object> versionMap = new HashMap<>();
        versionMap.put("brand", Build.BRAND);
        versionMap.put("product", Build.PRODUCT);
        versionMap.put("model", Build.MODEL);
        versionMap.put("android", Build.VERSION.RELEASE);
        versionMap.put("version", Build.DISPLAY);
        return versionMap;
    }

    /**
     * Result is sent as the string "true"/"false", matching the other string-flag replies.
     */
    public HashMap<String, Object> mobileEnabled() {
        HashMap<String, Object> map = new HashMap<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = connectivityManager.getMobileDataEnabled();
        map.put("enabled", String.valueOf(mobileDataEnabled));

        return map;
    }

    public void enableMobileData(boolean enabled) {
        TelephonyManager telephonyManager = TelephonyManager.from(mContext);
        telephonyManager.setDataEnabled(enabled);
    }

    /**
     * Clamps into 0..max for the stream before setting it: with max 15, a value of 20 becomes 15
     * and -3 becomes 0; the clamped value is returned.
     */
    public int setVolume(int type, int value) {
        int max = mAudioManager.getStreamMaxVolume(type);
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        // `FLAG_SHOW_UI` makes the system volume panel appear on the device.
        mAudioManager.setStreamVolume(type, value, AudioManager.FLAG_SHOW_UI);
        return value;
    }

    /**
     * Stores the flag as 1 or 0 under whatever key the caller passes, matching how `sound()` reads
     * its flags.
     */
    public void setSound(String type, boolean flag) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Settings.System.putInt(contentResolver, type, flag ? 1 : 0);
    }

    /**
     * Uses the stored album name first, and only when it is unset or empty falls back to the
     * system property.
     */
    public HashMap<String, Object> getAlbumName() {
        HashMap<String, Object> albumNameMap = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        String name = Settings.System.getString(contentResolver, "albumname");
        if (TextUtils.isEmpty(name)) {
            name = SystemProperties.get("persist.radio.squirrelno");
        }
        albumNameMap.put("display_name", name);
        return albumNameMap;
    }

    public void setAlbumName(String albumName) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Settings.System.putString(contentResolver, "albumname", albumName);
    }

    /**
     * Builds the policy manager and editor once; the null checks keep a second call from replacing
     * an editor that has already been read.
     */
    private void initPolicy() {
        if (mPolicyManager == null && mPolicyEditor == null) {
            mPolicyManager = NetworkPolicyManager.from(mContext);
            mPolicyEditor = new NetworkPolicyEditor(mPolicyManager);
            // Loads the current network policies into the editor.
            mPolicyEditor.read();
        }
    }

    /**
     * Reads a custom integer setting, where 1 means on, and returns it as a string flag.
     */
    public HashMap<String, Object> assistant() {
        HashMap<String, Object> map = new HashMap<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        boolean enabled = Settings.System.getInt(contentResolver, "assistant", 0) == 1;
        map.put("enabled", String.valueOf(enabled));
        return map;
    }

    /**
     * `SystemProperties.get` returns the real subscriber id only when the test property is unset,
     * so the test property takes priority.
     */
    private static String getActiveSubscriberId(Context context) {
        final TelephonyManager tele = TelephonyManager.from(context);
        final String actualSubscriberId = tele.getSubscriberId();
        return SystemProperties.get(TEST_SUBSCRIBER_PROP, actualSubscriberId);
    }

    /**
     * Substring test on the capabilities string; any of these markers counts as secured, and
     * "WAPI-PSK" also matches "PSK".
     */
    private boolean isEncrypted(ScanResult result) {
        return result.capabilities.contains("WAPI-PSK") || result.capabilities.contains("WAPI-CERT") ||
                result.capabilities.contains("WEP") || result.capabilities.contains("PSK") ||
                result.capabilities.contains("EAP");
    }

    //获取扫描结果的加密类型: 3 WAPI, 1 WEP, 2 PSK/EAP, 4 无加密
    private int getEncryptType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;
        // Order matters: WAPI is tested before PSK, because "WAPI-PSK" contains "PSK" and would
        // otherwise be classed as WPA.
        return capabilities.contains("WAPI-PSK") || capabilities.contains("WAPI-CERT") ?
                Constants.WIFI_TYPE_WAPI :
                capabilities.contains("WEP") ?
                        Constants.WIFI_TYPE_WEP :
                        capabilities.contains("PSK") ||
                                capabilities.contains("EAP") ?
                                Constants.WIFI_TYPE_WPA :
                                Constants.WIFI_TYPE_NONE;
    }

    /**
     * Takes a megabyte count as a string and returns "0" for empty input, "N M" up to 1024, and "N
     * G" above 1024, with gigabytes cut (not rounded) to two decimals.
     */
    private String formatDataString(String dataSize) {
        String result;
        if (TextUtils.isEmpty(dataSize)) {
            result = "0";
        } else {
            // Throws `NumberFormatException` on non-numeric input.
            float dataCount = Float.parseFloat(dataSize);
            String data = dataSize;
            // Exactly 1024 stays in megabytes: "1024.0" gives "1024.0 M".
            if (dataCount > 1024) {
                data = String.valueOf(dataCount / 1024);
                // Truncates only when more than two digits follow the dot: 1.171875 becomes
                // "1.17", while 2048/1024 = "2.0" is kept as is.
                if (data.contains(".") && (data.length() - data.lastIndexOf(".")) > 3) {
                    int end = data.lastIndexOf(".");
                    data = data.substring(0, end + 3);
                }
                data = data + " G";
            } else {
                data = data + " M";
            }
            if (TextUtils.isEmpty(data)) {
                result = "0";
            } else {
                result = data;
            }
        }
        return result;
    }
}
