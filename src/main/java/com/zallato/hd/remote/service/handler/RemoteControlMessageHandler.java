/*
 * Carries out remote-control commands pushed to the device and reports each result back to a web
 * API. handleMessage turns a push message's custom content into an Action, records its token per
 * action name in mTokenMap, and dispatches to the Handler registered for that action in
 * mHandlerMap. Each handler parses a URL-style query string, changes device settings through
 * DeviceInfo, Settings or broadcasts, and replies through talkBack, which sends an HTTP PUT. OTA
 * and data-usage results arrive later as broadcasts, and the two receivers answer them using the
 * token last stored for the matching action.
 */
package com.zallato.hd.remote.service.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.CustomJsonRequest;
import com.zallato.hd.remote.service.HttpRequestQueue;
import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.remote.service.message.PushMessage;
import com.zenlevan.pad.remote.utils.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements MessageHandler, so match decides which push messages reach handleMessage; every other
 * member supports dispatching one action and replying to it.
 */
public class RemoteControlMessageHandler implements MessageHandler {
    private static final String ACTION_SYSTEM_STATUS = "status";
    private static final String ACTION_UPGRADE = "upgrade";
    private static final String ACTION_TRAFFIC = "traffic";
    private static final String ACTION_WIFI = "wifi";
    private static final String ACTION_BT = "bluetooth";
    private static final String ACTION_VOLUME = "volume";
    private static final String ACTION_SOUND = "sound";
    private static final String ACTION_DISPLAY = "display";
    private static final String ACTION_DISPLAY_CONTROL = "display_control";
    private static final String ACTION_DATA_CONNECTION = "mobile";
    private static final String ACTION_SHUTDOWN = "shutdown";
    private static final String ACTION_REBOOT = "restart";
    private static final String ACTION_MASTER_CLEAR = "reset";
    private static final String ACTION_LAUNCH = "launch";
    private static final String ACTION_OTA_VERSION = "version";
    private static final String ACTION_ALBUMNAME = "albumname";
    private static final String ACTION_ASSISTANT = "assistant";
    private static final String ACTION_ALBUMCOVER = "coverpaper";
    private static final String ACTION_WALLPAPER = "wallpaper";
    private static final String ACTION_OTA_VERSION_CODE = "versioncode";
    private static final String ACTION_OTA_RELEASE_NOTE = "releasenote";

    /**
     * Not read anywhere in this class.
     */
    private static final int LOW_POWER_MAX_BRIGHTNESS = 30;
    /**
     * Newest version reported by the last OTA message broadcast; null until the first one arrives,
     * so equality tests against Build.DISPLAY are false until then.
     */
    private String mVersionNo;

    /**
     * Set when a release-note request had to trigger an update check; it makes the next OTA
     * message answer the release-note token instead of the version-code token, and is cleared
     * after that message.
     */
    private boolean mVersionNoIsNULL = false;

    /**
     * Release note from the last OTA message broadcast; null until the first one arrives.
     */
    private String mReleaseNote;


    private DeviceInfo mDeviceInfo;
    private Context mContext;

    /**
     * Maps an action name to its handler; filled once in the constructor, where a second put under
     * the same key replaces the first.
     */
    private HashMap<String, Handler> mHandlerMap = new HashMap<String, Handler>();
    /**
     * Holds only the newest token per action name, overwritten on every request, so a delayed
     * broadcast reply always goes to the latest requester of that action.
     */
    private HashMap<String, String> mTokenMap = new HashMap<String, String>();

    /**
     * Gson target for a push message's custom content; the field names must match the JSON keys.
     */
    private class Action {
        String action;
        String params;
        String token;
        String pkg;
    }

    /**
     * content is the action's query-string parameters and may be null or empty; token identifies
     * the request and is echoed back in every reply.
     */
    private interface Handler {
        void handle(String content, String token);
    }

    /**
     * Field initializers, including mReceiver and the error handlers, run before this body, so
     * they are non-null when registered or used from the handlers below.
     */
    public RemoteControlMessageHandler(Context context) {
        mContext = context;
        mDeviceInfo = new DeviceInfo(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenlevan.ota_message");
        filter.addAction("com.zenlevan.ota_error");
        // Receives OTA results, which update mVersionNo and mReleaseNote and answer pending OTA
        // requests.
        context.registerReceiver(new OtaUpdateReceiver(), filter);
        IntentFilter receivedFilter = new IntentFilter();
        receivedFilter.addAction("com.zallato.received_datausage_update");
        context.registerReceiver(mReceiver, receivedFilter);

        // Asks for data usage and an update check at startup so the cached traffic and version
        // data start to fill before any remote request.
        broadcastIntent("com.zallato.get_datausage");
        broadcastIntent("com.zenlevan.ota_updatecheck");

        // Answers a status query with one snapshot of every reported setting; each DeviceInfo
        // result is wrapped in its own JSON object under a fixed key.
        mHandlerMap.put(ACTION_SYSTEM_STATUS, new Handler() {
            @Override
            public void handle(String content, String token) {
                Log.d("RemoteService", "system status query.");
                HashMap<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("storage", new JSONObject(mDeviceInfo.storage()));
                dataMap.put(ACTION_TRAFFIC, new JSONObject(mDeviceInfo.traffic()));
                dataMap.put("battery", new JSONObject(mDeviceInfo.battery()));
                dataMap.put(ACTION_SOUND, new JSONObject(mDeviceInfo.sound()));
                dataMap.put(ACTION_VOLUME, mDeviceInfo.volume());
                dataMap.put("date", new JSONObject(mDeviceInfo.date()));
                dataMap.put(ACTION_DISPLAY, new JSONObject(mDeviceInfo.display()));
                // The display_control entry holds the same display data as the display entry.
                dataMap.put(ACTION_DISPLAY_CONTROL, new JSONObject(mDeviceInfo.display()));
                dataMap.put(ACTION_WIFI, new JSONObject(mDeviceInfo.wifi()));
                dataMap.put("bt", new JSONObject(mDeviceInfo.bt()));
                dataMap.put(ACTION_OTA_VERSION, new JSONObject(mDeviceInfo.version()));
                // The version-code and upgrade entries both come from getRelease, so their latest
                // version and note stay null until an OTA message has arrived.
                dataMap.put(ACTION_OTA_VERSION_CODE, new JSONObject(getRelease()));
                dataMap.put(ACTION_ALBUMNAME, new JSONObject(mDeviceInfo.getAlbumName()));
                dataMap.put(ACTION_ASSISTANT, new JSONObject(mDeviceInfo.assistant()));
                dataMap.put(ACTION_DATA_CONNECTION, new JSONObject(mDeviceInfo.mobileEnabled()));
                dataMap.put(ACTION_UPGRADE, new JSONObject(getRelease()));
                talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS,0);
            }
        });

        mHandlerMap.put(ACTION_WIFI, new Handler() {
            @Override
            public void handle(String content, String token) {
                // An empty query is answered as a system error, not as invalid parameters, here
                // and in the other setting handlers.
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    // A missing wifi_enabled key makes get return null, which throws and is
                    // answered as invalid parameters by the catch below.
                    boolean wifiOn = "true".equalsIgnoreCase(params.get("wifi_enabled").get(0));
                    Log.d("RemoteService", "turn wifi " + wifiOn);
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    HashMap<String, Object> wifiMap = new HashMap<String, Object>();
                    mDeviceInfo.wifi(wifiOn);
                    wifiMap.put("on", wifiOn);
                    if (wifiOn) {
                        // When an ssid is given, pwd and encrpt_type must also be present and
                        // encrpt_type must parse as an integer, or the whole request fails as
                        // invalid parameters.
                        if(params.containsKey("ssid")){
                            String ssid= params.get("ssid").get(0);
                            String pwd= params.get("pwd").get(0);
                            String encryptType =params.get("encrpt_type").get(0);
                            wifiMap.put("connected", Utils.handleWifiConnect(mContext, ssid,pwd,Integer.parseInt(encryptType)));
                        }else{
                            // Without an ssid no connected flag is reported; the reply then holds
                            // only on and the Wi-Fi status.
                            Utils.handleWifiConnect(mContext);
                        }
                    } else {
                        wifiMap.put("connected", false);
                    }
                    // Waits three seconds on the calling thread before reading Wi-Fi status back,
                    // so the reply shows the state after the toggle rather than the state at
                    // request time.
                    Thread.sleep(3000);
                    dataMap.put(ACTION_WIFI, new JSONObject(mDeviceInfo.wifi()));
                    // on and connected are merged as top-level keys next to the wifi status
                    // object, not inside it.
                    dataMap.putAll(wifiMap);
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        mHandlerMap.put(ACTION_BT, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    // Any value other than true, in any letter case, turns Bluetooth off.
                    boolean open = "true".equalsIgnoreCase(params.get("on").get(0));
                    Log.d("RemoteService", "turn bt " + open);
                    boolean btOn = mDeviceInfo.bt(open);
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    Log.d("RemoteService", "bt is " + btOn);
                    HashMap<String, Object> btMap = new HashMap<String, Object>();
                    // Reports the state returned by DeviceInfo.bt rather than the requested one.
                    btMap.put("enabled", btOn);
                    dataMap.put("bt", new JSONObject(btMap));
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        mHandlerMap.put(ACTION_SOUND, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    // All five keys are required; a missing key or a non-numeric volume throws and
                    // is answered as invalid parameters before any volume has been changed.
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    int music = Integer.parseInt(params.get("music").get(0));
                    int ringtone = Integer.parseInt(params.get("ringtone").get(0));
                    int alarm = Integer.parseInt(params.get("alarm").get(0));
                    // Boolean.parseBoolean yields false for anything but true in any case, so a
                    // bad flag turns the setting off instead of failing.
                    boolean touchSound = Boolean.parseBoolean(params.get("touch_sound").get(0));
                    boolean touchVibration = Boolean.parseBoolean(params.get("touch_vibration").get(0));
                    Log.d("RemoteService", "set volume music: " + music + " ringtone: " + ringtone + " alarm: " + alarm + " touch sound : " + String.valueOf(touchSound)
                     +", vibrate : "+String.valueOf(touchVibration));
                    // Volumes are applied in alarm, ring, music order, then the two touch feedback
                    // settings are written.
                    mDeviceInfo.setVolume(AudioManager.STREAM_ALARM, alarm);
                    mDeviceInfo.setVolume(AudioManager.STREAM_RING, ringtone);
                    mDeviceInfo.setVolume(AudioManager.STREAM_MUSIC, music);
                    mDeviceInfo.setSound(Settings.System.SOUND_EFFECTS_ENABLED, touchSound);
                    mDeviceInfo.setSound(Settings.System.HAPTIC_FEEDBACK_ENABLED, touchVibration);
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    // The reply is read back from DeviceInfo after the writes, so it shows the
                    // values the device holds.
                    dataMap.put(ACTION_SOUND, new JSONObject(mDeviceInfo.sound()));
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        // Same as the sound action but without the touch settings; the reply is still under the
        // sound key.
        mHandlerMap.put(ACTION_VOLUME, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    // Every key must be present and numeric, or no volume is changed and invalid
                    // parameters is answered.
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    int music = Integer.parseInt(params.get("music").get(0));
                    int ringtone = Integer.parseInt(params.get("ringtone").get(0));
                    int alarm = Integer.parseInt(params.get("alarm").get(0));
                    Log.d("RemoteService", "set volume music: " + music + " ringtone: " + ringtone + " alarm: " + alarm);
                    mDeviceInfo.setVolume(AudioManager.STREAM_ALARM, alarm);
                    mDeviceInfo.setVolume(AudioManager.STREAM_RING, ringtone);
                    mDeviceInfo.setVolume(AudioManager.STREAM_MUSIC, music);
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put(ACTION_SOUND, new JSONObject(mDeviceInfo.sound()));
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        mHandlerMap.put(ACTION_DISPLAY, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    final int brightness = Integer.parseInt(params.get("brightness").get(0));
                    // Compared case-sensitively, so only lowercase true enables automatic
                    // brightness.
                    final boolean autoBrightness = "true".equals(params.get("auto_brightness").get(0));
                    final int timeout = Integer.parseInt(params.get("timeout").get(0));
                    Log.d("RemoteService", "set brightness: " + brightness + " auto_brightness: " + autoBrightness + " timeout: " + timeout);
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_BRIGHTNESS, brightness);
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_BRIGHTNESS_MODE, autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // timeout arrives in seconds and is stored in milliseconds, for example 30
                    // becomes 30000.
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_OFF_TIMEOUT, timeout * 1000);
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put(ACTION_DISPLAY, new JSONObject(mDeviceInfo.display()));
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        // Extends the display action with slideshow, eco brightness and font scale settings; all
        // eight keys are parsed before anything is written, so a bad value changes nothing.
        mHandlerMap.put(ACTION_DISPLAY_CONTROL, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (TextUtils.isEmpty(content)) {
                    mSystemErrorHandler.handle(content, token);
                    return;
                }
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    final int brightness = Integer.parseInt(params.get("brightness").get(0));
                    final boolean autoBrightness = "true".equals(params.get("auto_brightness").get(0));
                    final int timeout = Integer.parseInt(params.get("timeout").get(0));
                    final int slideNum = Integer.parseInt(params.get("slide_num").get(0));
                    final int slideTime = Integer.parseInt(params.get("slide_time").get(0));
                    final int slideMode = Integer.parseInt(params.get("slide_mode").get(0));
                    final float fontSize=Float.parseFloat(params.get("font_size").get(0));
                    final boolean autoBackgroundLight = "true".equals(params.get("auto_background_light").get(0));


                    Log.d("RemoteService", "set brightness: " + brightness + " auto_brightness: " + autoBrightness + " timeout: " + timeout);
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_BRIGHTNESS, brightness);
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_BRIGHTNESS_MODE, autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mDeviceInfo.setDisplay(Settings.System.SCREEN_OFF_TIMEOUT, timeout * 1000);
                    mDeviceInfo.setDisplay("slide_show_count", slideNum);
                    mDeviceInfo.setDisplay("slide_show_timeintervals", slideTime);
                    mDeviceInfo.setDisplay("slide_show_effect", slideMode);
                    // The eco mode setting is written as 2 when enabled and 0 otherwise.
                    mDeviceInfo.setDisplay("screen_brightness_eco_mode", autoBackgroundLight ? 2 : 0);
                    // The font scale is also broadcast so listeners can apply the new size.
                    mDeviceInfo.setDisplay(Settings.System.FONT_SCALE,fontSize);
                    Intent intent = new Intent("com.zallato.update_font_size");
                    intent.putExtra("font_size",fontSize);
                    mContext.sendBroadcast(intent);

                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put(ACTION_DISPLAY_CONTROL, new JSONObject(mDeviceInfo.display()));
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        // Replaced by the later registration under the same key, so this handler is never
        // dispatched.
        mHandlerMap.put(ACTION_DATA_CONNECTION, new Handler() {
            @Override
            public void handle(String content, String token) {
                Log.d("RemoteService", "handle data connection.");
                changeDataConnection();
            }
        });

        mHandlerMap.put(ACTION_TRAFFIC, new Handler() {
            @Override
            public void handle(String content, String token) {
                // Returns the cached traffic numbers at once; fresh usage data arrives later
                // through mReceiver, which replies on this action's token.
                HashMap<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put(ACTION_TRAFFIC, new JSONObject(mDeviceInfo.traffic()));
                talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
            }
        });

        // Shutdown, reboot and reset only send broadcasts and never reply, so the requester gets
        // no response code.
        mHandlerMap.put(ACTION_SHUTDOWN, new Handler() {
            @Override
            public void handle(String content, String token) {
                shutdown();
            }
        });

        mHandlerMap.put(ACTION_REBOOT, new Handler() {
            @Override
            public void handle(String content, String token) {
                reboot();
            }
        });

        mHandlerMap.put(ACTION_MASTER_CLEAR, new Handler() {
            @Override
            public void handle(String content, String token) {
                masterClear();
            }
        });

        mHandlerMap.put(ACTION_LAUNCH, new Handler() {
            @Override
            public void handle(String content, String token) {
                // An empty query gets no reply at all.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        Map<String, List<String>> params = Utils.splitQuery(content);
                        String packageName = params.get("package").get(0);

                        HashMap<String, String> launchExtras = new HashMap<String, String>();
                        // Every key other than package becomes a string extra on the launch
                        // intent, using the first value of each key.
                        Set<String> paramKeys = params.keySet();
                        for (String key : paramKeys) {
                            if (!"package".equals(key)) {
                                launchExtras.put(key, params.get(key).get(0));
                            }
                        }

                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        // A package that is not installed or cannot be started is answered as
                        // invalid parameters.
                        boolean launched = launch(packageName, launchExtras);
                        if (launched) {
                            talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                        } else {
                            mInvalidateParamsHandler.handle(content, token);
                        }
                    } catch (Exception e) {
                        mInvalidateParamsHandler.handle(content, token);
                    }
                }
            }
        });

        // With parameters, stores the user name and current build number and starts an update only
        // when the build differs from the known latest version; that path sends no reply. Without
        // parameters it only triggers an update check.
        mHandlerMap.put(ACTION_UPGRADE, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (!TextUtils.isEmpty(content)) {
                    try {
                        Map<String, List<String>> params = Utils.splitQuery(content);
                        boolean otaUpdate = "true".equalsIgnoreCase(params.get("update").get(0));
                        String userName = params.get("username").get(0);
                        Log.d("RemoteService", "otaUpdate is " + otaUpdate + " username=" + userName);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        prefs.edit().putString("user_name", userName).commit();
                        // Build.DISPLAY must parse as an integer; otherwise this throws after the
                        // user name was already stored, and invalid parameters is answered.
                        prefs.edit().putInt("recovery_from_version", Integer.parseInt(android.os.Build.DISPLAY)).commit();
                        if (otaUpdate) {
                            // While mVersionNo is null this comparison is false-negated to true,
                            // so an update is started even before any version was reported.
                            if (!android.os.Build.DISPLAY.equals(mVersionNo)) {
                                Log.d("RemoteService", "start ota update!");
                                broadcastIntent("com.zenlevan.ota_update");
                            }
                        }
                    } catch (Exception e) {
                        mInvalidateParamsHandler.handle(content, token);
                    }
                } else {
                    Log.d("RemoteService", "start ota update check.");
                    broadcastIntent("com.zenlevan.ota_updatecheck");
                }
            }
        });

        // Like the upgrade action, but when the build already equals the latest version it replies
        // with the no-new-version code using reply type 1.
        mHandlerMap.put(ACTION_OTA_VERSION_CODE, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (!TextUtils.isEmpty(content)) {
                    try {
                        Map<String, List<String>> params = Utils.splitQuery(content);
                        boolean otaUpdate = "true".equalsIgnoreCase(params.get("update").get(0));
                        String userName = params.get("username").get(0);
                        Log.d("RemoteService", "otaUpdate is " + otaUpdate + " username=" + userName);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        prefs.edit().putString("user_name", userName).commit();
                        prefs.edit().putInt("recovery_from_version", Integer.parseInt(android.os.Build.DISPLAY)).commit();
                        // If update is false and the versions differ, neither branch runs and no
                        // reply is sent; the later OTA broadcasts reply on this action's token
                        // instead.
                        if (otaUpdate && !android.os.Build.DISPLAY.equals(mVersionNo)) {
                            Log.d("RemoteService", "start ota update!");
                            broadcastIntent("com.zenlevan.ota_update");
                        } else if (android.os.Build.DISPLAY.equals(mVersionNo)) {
                            final Map<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put("ota_response_code", Constants.OTA_NO_NEW_VERSION);
                            talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 1);
                        }
                    } catch (Exception e) {
                        mInvalidateParamsHandler.handle(content, token);
                    }
                } else {
                    Log.d("RemoteService", "start ota update check.");
                    broadcastIntent("com.zenlevan.ota_updatecheck");
                }
            }
        });

        // Replies at once when a version and note are cached; otherwise it triggers an update
        // check and lets OtaUpdateReceiver answer on this action's token.
        mHandlerMap.put(ACTION_OTA_RELEASE_NOTE, new Handler() {
            @Override
            public void handle(String content, String token) {
                    Log.d("RemoteService", "ACTION_OTA_RELEASE_NOTE:token="+token);
                if((mVersionNo != null) && (mReleaseNote !=null)) {
                    HashMap<String, Object> otaMessage = new HashMap<String, Object>();
                    otaMessage.put("currentVersion",android.os.Build.DISPLAY);
                    otaMessage.put("correspondingVersion", mVersionNo);
                    otaMessage.put("releaseNote", mReleaseNote);
                    talkBack(otaMessage, token, Constants.RESP_CODE_SUCCESS, 0);
                }else {
    
                    // Routes the next OTA message reply to the release-note token rather than the
                    // version-code token.
                    mVersionNoIsNULL =true;
                    Log.d("RemoteService", "version or releaste note is null,start ota update check.");
                    broadcastIntent("com.zenlevan.ota_updatecheck");
                }
            }
        });

        // Same flow as the version-code action; its own token is stored, but the OTA receivers
        // reply only on the version-code and release-note tokens.
        mHandlerMap.put(ACTION_OTA_VERSION, new Handler() {
            @Override
            public void handle(String content, String token) {
                if (!TextUtils.isEmpty(content)) {
                    final Map<String, List<String>> params;
                    try {
                        params = Utils.splitQuery(content);
                        boolean otaUpdate = "true".equalsIgnoreCase(params.get("update").get(0));
                        String userName = params.get("username").get(0);
                        Log.d("RemoteService", "otaUpdate is " + otaUpdate + " username=" + userName);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        prefs.edit().putString("user_name", userName).commit();
                        prefs.edit().putInt("recovery_from_version", Integer.parseInt(android.os.Build.DISPLAY)).commit();
                        if (otaUpdate && !android.os.Build.DISPLAY.equals(mVersionNo)) {
                            Log.d("RemoteService", "start ota update!");
                            broadcastIntent("com.zenlevan.ota_update");
                        } else if (android.os.Build.DISPLAY.equals(mVersionNo)) {
                            final Map<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put("ota_response_code", Constants.OTA_NO_NEW_VERSION);
                            talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 1);
                        }
                    } catch (Exception e) {
                        mInvalidateParamsHandler.handle(content, token);
                    }
                } else {
                    Log.d("RemoteService", "start ota update check.");
                    broadcastIntent("com.zenlevan.ota_updatecheck");
                }
            }
        });


        mHandlerMap.put(ACTION_ALBUMNAME, new Handler() {
            @Override
            public void handle(String content, String token) {
                // Content is not checked for emptiness here; any parse failure or missing
                // display_name is answered as invalid parameters.
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    final String name = params.get("display_name").get(0);

                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    // The reply's enabled flag reports whether the rename succeeded, and is sent
                    // with a success code either way.
                    boolean renamed = Utils.handleRename(mContext, Utils.token(), name);
                    if(renamed){
                        dataMap.put("enabled", true);
                    }else{
                        dataMap.put("enabled", false);
                    }
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put(ACTION_ALBUMNAME, new JSONObject(dataMap));
                    talkBack(result, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        mHandlerMap.put(ACTION_ASSISTANT, new Handler() {
            @Override
            public void handle(String content, String token) {
                // An empty query gets no reply.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // splitParam reads only the text after the last equals sign, so the key
                        // name is ignored.
                        boolean enabled = splitParam(content);
                        // Stores the state as 1 or 0 in a system setting named assistant, then
                        // broadcasts a show flag so listeners update at once.
                        Settings.System.putInt(mContext.getContentResolver(),ACTION_ASSISTANT, enabled ? 1 : 0);

                        Intent intent = new Intent("com.easyandroid.touch");
                        intent.putExtra("show", enabled);
                        mContext.sendBroadcast(intent);


                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put(ACTION_ASSISTANT, new JSONObject(mDeviceInfo.assistant()));
                        talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                    } catch (Exception e) {
                        mInvalidateParamsHandler.handle(content, token);
                    }
                }
            }

        });
        // Sets mobile data from the query and reports the requested state, not one read back from
        // the device; there is no try block, so exceptions are not turned into an
        // invalid-parameters reply.
        mHandlerMap.put(ACTION_DATA_CONNECTION, new Handler() {
            @Override
            public void handle(String content, String token) {
                // Null or empty content yields false, so an empty request turns mobile data off.
                boolean on = splitParam(content);
                mDeviceInfo.enableMobileData(on);
                Map<String, Object> dataMap = new HashMap<String, Object>();
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("enabled",on);
                dataMap.put(ACTION_DATA_CONNECTION,new JSONObject(resultMap));
                talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
            }

        });

        mHandlerMap.put(ACTION_ALBUMCOVER, new Handler() {
            @Override
            public void handle(String content, String token) {
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    final String mediaId = params.get("mediaId").get(0);
                    Map<String, Object> result = new HashMap<String, Object>();
                    // Looks up a single Media row by its mid column; no match returns null and is
                    // reported as not enabled.
                    Media media = new Select().from(Media.class).where("mid=?", mediaId).executeSingle();
                    if(media != null && media.photo != null){
                        String origin = media.photo.local_origin;
                        // Only a photo with a local original path can be set; the path is passed
                        // to listeners through a broadcast.
                        if (!TextUtils.isEmpty(origin)) {
                            Intent intent  = new Intent("com.zallato.launcher.setcover");
                            intent.putExtra("picpath",origin);
                            mContext.sendBroadcast(intent);
                            result.put("enabled", true);
                        }else{
                            result.put("enabled", false);
                        }
                    }else{
                        result.put("enabled", false);
                    }

                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    // result is placed as a plain map, not wrapped in a JSONObject as other
                    // handlers do.
                    dataMap.put(ACTION_ALBUMCOVER, result);
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

        mHandlerMap.put(ACTION_WALLPAPER, new Handler() {
            @Override
            public void handle(String content, String token) {
                try {
                    Map<String, List<String>> params = Utils.splitQuery(content);
                    final String mediaId = params.get("mediaId").get(0);
                    Map<String, Object> result = new HashMap<String, Object>();
                    Media media = new Select().from(Media.class).where("mid=?", mediaId).executeSingle();
                    if(media != null && media.photo != null){
                        String origin = media.photo.local_origin;
                        // Unlike the cover action, a media item that also has a video is rejected.
                        if (!TextUtils.isEmpty(origin) && media.video == null) {
                            Intent intent  = new Intent("com.zallato.launcher.setwallpaper");
                            intent.putExtra("picpath",origin);
                            mContext.sendBroadcast(intent);
                            result.put("enabled", true);
                        }else{
                            result.put("enabled", false);
                        }
                    }else{
                        result.put("enabled", false);
                    }

                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put(ACTION_WALLPAPER, result);
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 0);
                } catch (Exception e) {
                    mInvalidateParamsHandler.handle(content, token);
                }
            }
        });

       }

    /**
     * Shared reply for bad or missing parameters; only the response code is sent.
     */
    private Handler mInvalidateParamsHandler = new Handler() {
        @Override
        public void handle(String content, String token) {
            Log.d("RemoteService", "Invalidate Params");
            talkBack(token, Constants.RESP_CODE_INVALIDATE_PARAMS,0);
        }
    };

    /**
     * Shared reply for requests that arrive without any parameters.
     */
    private Handler mSystemErrorHandler = new Handler() {
        @Override
        public void handle(String content, String token) {
            Log.d("RemoteService", "System Error");
            talkBack(token, Constants.RESP_CODE_SYSTEM_ERROR,0);
        }
    };

    /**
     * Used when no handler is registered for the action name.
     */
    private Handler mUnknownHandler = new Handler() {
        @Override
        public void handle(String content, String token) {
            Log.d("RemoteService", "Unknown Command");
            talkBack(token, Constants.RESP_CODE_NOT_EXIST,0);
        }
    };

    /**
     * Handles data usage results requested at startup or elsewhere, stores them in system settings
     * and pushes them to the last traffic requester.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action)){
                if("com.zallato.received_datausage_update".equals(action)){
                    String usedStr = intent.getStringExtra("data_used");
                    String remainStr = intent.getStringExtra("data_remain");
                    // A missing or empty value counts as 0, so total is still the sum: used 1.5
                    // and remain 2.5 give 4.0.
                    float usedF =TextUtils.isEmpty(usedStr)?0:Float.parseFloat(usedStr);
                    float remainF = TextUtils.isEmpty(remainStr)?0:Float.parseFloat(remainStr);
                    String totalStr = String.valueOf(usedF + remainF);
                    Settings.System.putString(mContext.getContentResolver(),
                            "data_used",usedStr);
                    // The raw strings are stored, so an empty value stays empty in settings even
                    // though it counts as 0 in the total.
                    Settings.System.putString(mContext.getContentResolver(),
                            "data_remain",remainStr);
                    Settings.System.putString(mContext.getContentResolver(),
                            "data_check",String.valueOf(System.currentTimeMillis()));
                    Map<String, Object> traffic = new HashMap<String, Object>();
                    traffic.put("total", Utils.formatDataString(totalStr));
                    traffic.put("remain", Utils.formatDataString(remainStr));
                    traffic.put("time", System.currentTimeMillis());
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    // Null when no traffic request has been received yet; the reply is still sent
                    // with that token.
                    String token = mTokenMap.get(RemoteControlMessageHandler.ACTION_TRAFFIC);
                    dataMap.put(ACTION_TRAFFIC, new JSONObject(traffic));
                    // Reply type 2 is used only for these data-usage updates.
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 2);
                }
            }
        }

    };

    /**
     * Sends only the response code, with an empty payload.
     */
    private void talkBack(String token, int responseCode,int type) {
        talkBack(null, token, responseCode, type);
    }

    /**
     * Adds responseCode into the given map, so the caller's map is changed; the payload is sent as
     * a JSON string in the resp form field next to type and token.
     */
    private void talkBack(Map rawResponse, String token, int responseCode, int type) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Authenticates with the stored bearer token.
        headers.put("Authorization","Bearer " + Utils.token(mContext));
        Map<String, Object> dataMap = new HashMap<String, Object>();
        Map response = (rawResponse == null) ? dataMap : rawResponse;
        response.put("responseCode", responseCode);
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject object = new JSONObject(response);
        params.put("type",String.valueOf(type));
        params.put("token", token);
        params.put("resp", object.toString());
        // The endpoint path is built by inserting the device's bind number into the URL template.
        String postUrl = String.format(Constants.WEB_API_REMOTE_ACTION_RESPONSE, Utils.bindNo(mContext));
        Log.d("RemoteService", "talk back: " + postUrl + " token: " + token + " with " + object.toString()+" type:"+String.valueOf(type));
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.PUT, postUrl, params, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("RemoteService", "Remote control response OK.");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("RemoteService", "Remote control response ERROR: " + error.toString());
                // When the server answers with the forbidden status code, asks for a service
                // restart with re-login instead of retrying; other errors are only logged.
                if(error.networkResponse!=null && Constants.REQUEST_FORBIDDEN_CODE == error.networkResponse.statusCode ){
                    Intent intent = new Intent("com.zenlevan.pad.remote.service.restart");
                    intent.putExtra("extra_relogin_need_pormat", true);
                    mContext.sendBroadcast(intent);
                }
            }
        });

        // The request is queued and sent asynchronously; talkBack returns before the server
        // answers.
        HttpRequestQueue.getInstance().add(request);
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_DEVICE_REMOTE_ACTION_APPLY;
    }

    @Override
    public void handleMessage(PushMessage message) {
        // A null Action from Gson skips dispatch and sends no reply.
        JsonObject data = message.getCustom_content();
        Action action = new Gson().fromJson(data, Action.class);

        if (null != action) {
            // The token is stored before dispatch, even for unknown actions, so later broadcast
            // replies can find it.
            mTokenMap.put(action.action, action.token);
            Handler handler = mHandlerMap.get(action.action);
            if (null != handler) {
                handler.handle(action.params, action.token);
            } else {
                mUnknownHandler.handle(action.params, action.token);
            }
        }
    }

    /**
     * Sends a bare broadcast with no extras; used for every action that is carried out elsewhere.
     */
    private void broadcastIntent(String action) {
        mContext.sendBroadcast(new Intent(action));

    }

    private void shutdown() {
        Log.d("RemoteService", "shutdown system.");
        broadcastIntent("com.zallato.system.action.shutdown");
    }

    private void reboot() {
        Log.d("RemoteService", "reboot system.");
        broadcastIntent("com.zallato.system.action.reboot");
    }

    private void masterClear() {
        Log.d("RemoteService", "master clear.");
        broadcastIntent("com.zallato.system.action.master_clear");
    }

    private void changeDataConnection() {
        broadcastIntent("com.zallato.system.action.data_connection_changed");
    }

    /**
     * Returns true only when the package is installed and startActivity did not throw; any
     * exception, including a package without a launch intent, is logged and yields false.
     */
    private boolean launch(final String pkg, final HashMap<String, String> extra) {
        boolean launched = false;
        Log.d("RemoteService", "launch package: " + pkg);
        if (packageExists(pkg)) {
            Intent i;
            try {
                i = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
                // Extras are added only as strings, one per query key.
                if (!extra.isEmpty()) {
                    Set<String> paramsKeys = extra.keySet();
                    for (String key : paramsKeys) {
                        i.putExtra(key, extra.get(key));
                    }
                }
                mContext.startActivity(i);
                launched = true;
            } catch (Exception e) {
                Log.e("RemoteService", "Cannot launch package: " + pkg, e);
            }
        }
        return launched;
    }

    /**
     * Scans every installed package for an exact package name match; linear in the number of
     * installed packages.
     */
    private boolean packageExists(final String pkg) {
        boolean exists = false;
        List<PackageInfo> packages;
        PackageManager pm = mContext.getPackageManager();
        packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            if (pkg.equals(packages.get(i).packageName)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Reads the value after the last equals sign: on=true gives true, on=TRUE gives false, and
     * text with no equals sign is compared whole, so true alone gives true.
     */
    private boolean splitParam(String query) {
        boolean enabled = false;
        if (!TextUtils.isEmpty(query)) {
            int valueIndex = query.lastIndexOf("=");
            String param = query.substring(valueIndex + 1, query.length());
            if ("true".equals(param)) {
                enabled = true;
            }
        }
        return enabled;
    }


    /**
     * Handles OTA results: a message broadcast caches the latest version and note and answers the
     * waiting request, an error broadcast forwards the status code.
     */
    class OtaUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.zenlevan.ota_message")) {

                mVersionNo =intent.getStringExtra("new_version");
                mReleaseNote = intent.getStringExtra("release_note");
                Log.d("RemoteService", "mVersionNo=" + mVersionNo + ", mReleaseNote=" + mReleaseNote);

                Map<String, Object> otaMessage = new HashMap<String, Object>();
                // The flag chooses the requester: normally the last version-code request, but the
                // release-note request when that one triggered this check.
                if(!mVersionNoIsNULL) {

                    String token = mTokenMap.get(RemoteControlMessageHandler.ACTION_OTA_VERSION_CODE);
                    // Without a stored token nothing is sent, but the version and note are still
                    // cached.
                    if(!TextUtils.isEmpty(token)) {
                        otaMessage.put("currentVersion", android.os.Build.DISPLAY);
                        otaMessage.put("latestVersion", mVersionNo);
                        otaMessage.put("releaseNote", mReleaseNote);
                        talkBack(otaMessage, token, Constants.RESP_CODE_SUCCESS, 0);
                    }
                } else {
                    String token = mTokenMap.get(RemoteControlMessageHandler.ACTION_OTA_RELEASE_NOTE);
                    if(!TextUtils.isEmpty(token)){
                        otaMessage.put("currentVersion", android.os.Build.DISPLAY);
                        otaMessage.put("correspondingVersion", mVersionNo);
                        otaMessage.put("releaseNote", mReleaseNote);
                        talkBack(otaMessage, token, Constants.RESP_CODE_SUCCESS, 0);
                    }
                }
                // Cleared after every OTA message, whether or not a reply was sent.
                mVersionNoIsNULL = false;
            }
            if(action.equals("com.zenlevan.ota_error")){
                // A broadcast without ota_status reports the unknown-error code.
                int otaErrorNo = intent.getIntExtra("ota_status", Constants.OTA_UNKNOWN_ERROR);
                Log.d("RemoteService", "otaErrorNo=" + otaErrorNo);
                Map<String, Object> dataMap = new HashMap<String, Object>();
                String token = mTokenMap.get(RemoteControlMessageHandler.ACTION_OTA_VERSION_CODE);
                if(!TextUtils.isEmpty(token)) {
                    dataMap.put("ota_response_code",otaErrorNo);
                    // The OTA status goes out with reply type 1, like the no-new-version reply.
                    talkBack(dataMap, token, Constants.RESP_CODE_SUCCESS, 1);
                }
            }
        }
    }
    /**
     * Builds the current, latest and release-note triple used in status replies; latest and note
     * are null until an OTA message has arrived.
     */
    private HashMap<String, Object> getRelease(){
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("currentVersion", android.os.Build.DISPLAY);
        dataMap.put("latestVersion", mVersionNo);
        dataMap.put("releaseNote", mReleaseNote);
        return dataMap;
    }
}
