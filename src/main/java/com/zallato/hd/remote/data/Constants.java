/*
 * Shared constants for the remote service: intent actions and extras, SharedPreferences keys, HTTP
 * and OTA status codes, Wi-Fi security codes, account identifiers and server endpoint URLs. The
 * URL fields are mutable statics built from WEB_API. Their initializers use the release host, and
 * updateWebApi rebuilds all of them from the dev or release host chosen by Utils.isDebugMode.
 * Reads before updateWebApi runs get release URLs, and a URL copied elsewhere before the call
 * keeps its old host.
 */
package com.zallato.hd.remote.data;

import android.content.Context;
import android.util.Log;

import com.zallato.hd.remote.service.Utils;

public class Constants {

    public static final String TAG = "RemoteService";

    public static final String INTENT_ACTION_RESTART = "com.zenlevan.pad.remote.service.restart";
    public static final String EXTRA_RELOGIN_NEED_PORMAT = "extra_relogin_need_pormat";
    public static final String SP_KEY_DISPLAY_NAME = "display_name";
    public static final String SP_KEY_WEB_API = "api";
    /**
     * Non-final so updateWebApi can switch hosts; it starts equal to REL_WEB_API.
     */
    public static String WEB_API = "http://api.release.example";
    public static final String DEV_WEB_API = "http://api.dev.example";
    public static final String REL_WEB_API = "http://api.release.example";
    /**
     * Each endpoint is concatenated once, at class initialization, from WEB_API's value at that
     * moment. Reassigning WEB_API later does not change the endpoints, which is why updateWebApi
     * assigns each one again.
     */
    public static String WEB_API_DEVICE = WEB_API + "/device";
    public static String WEB_API_ZALLATO_DEVICE = WEB_API + "/zallato/device";
    // zallato general operation
    public static String WEB_API_ACCESS_TOKEN = WEB_API + "/oauth2/access_token";
    public static String WEB_API_BAIDU_PUSH = WEB_API + "/baidu/push";
    /**
     * The %s placeholders are filled by String.format; formatting this with "abc" gives WEB_API +
     * "/device/binding/confirmation/abc".
     */
    public static String WEB_API_CONFIRM_BIND = WEB_API
    		+ "/device/binding/confirmation/%s";
    public static String WEB_API_REMOTE_ACTION_RESPONSE = WEB_API
    		+ "/device/%s/action";
    public static String WEB_API_SYNC = WEB_API
    		+ "/sync/%s";
    public static String WEB_API_REMOTE_PUSH = WEB_API
    		+ "/user/%s/message";
    public static String WEB_API_PUSH_MESSAGE_ACK = WEB_API
            + "/message/confirmation/%s";
    public static String WEB_API_ACCOUNT_ID = WEB_API + "/user";
    public static String WEB_API_CLIENT_ID = WEB_API + "/mc/client";
    public static String WEB_API_SSPUSH_IPADDR = WEB_API + "/mc/server";
    /**
     * Takes two arguments in order: the first goes after /mc/app/, the second after /user/.
     */
    public static String WEB_API_SSPUSH_ACK = WEB_API + "/mc/app/%s/user/%s";
    public static String WEB_API_VERSION_NUM = WEB_API + "/users/status";


    // SharedPreferences key
    public static final String SP_KEY_ACCOUNT_NAME = "account_name";
    public static final String SP_KEY_PASSWORD = "password";
    public static final String SP_KEY_ACCOUNT_ID = "aacount_id";
    public static final String SP_KEY_TOKEN = "token";
    public static final String SP_KEY_SQUIRREL_NO = "squirrel_no";
    public static final String SP_KEY_BOUND = "baidu_bound";
    public static final String SP_KEY_USER_NAME = "user_name";
    public static final String SP_KEY_SN = "sn";
    public static final String SP_KEY_SOLO_PUSH = "solo_push";
    public static final String SP_KEY_IMEI_NO = "imei_no";
    public static final String SP_KEY_CLIENT_ID = "client_id";
    public static final String SP_KEY_CLIENT_SECRET = "client_secret";
    public static final String SP_KEY_SSPUSH_IPADDR = "sspush_ipaddr";
    public static final String SP_KEY_SYSTEM_VERSION = "recovery_from_version";
    public static final String SP_KEY_UNOFFICIAL = "unofficial";
    public static final String SP_KEY_SERIAL_UPLOADED = "serial_uploaded";
    public static final String SP_KEY_SERIAL_NO = "serial_no";

    public static final int SSPUSH_APP_ID = 10001;

    /**
     * These numbers equal the standard HTTP status codes: 403 Forbidden, 200 OK, 400 Bad Request,
     * 404 Not Found and 500 Internal Server Error.
     */
    public static final int REQUEST_FORBIDDEN_CODE 						= 403;

    public static final int RESP_CODE_SUCCESS							= 200;
    public static final int RESP_CODE_INVALIDATE_PARAMS					= 400;
    public static final int RESP_CODE_NOT_EXIST							= 404;
    public static final int RESP_CODE_SYSTEM_ERROR						= 500;
    

    public static final String ACCOUNT_TYPE = "com.zenlevan.sync";
    /**
     * Evaluates to "com.zenlevan.sync.authtoken"; Authenticator.getAuthToken rejects every other
     * token type.
     */
    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE + ".authtoken";
    public static final String CONTENT_AUTHORITY = "settings";
    public static final String INTENT_EXTRA_USERID = "com.zenlevan.pad.remote.bind.userid";
    public static final String INTENT_EXTRA_CHANNELID = "com.zenlevan.pad.remote.bind.channelid";
    public static final String INTENT_EXTRA_ERROR = "com.zenlevan.pad.remote.bind.error";
    public static final String INTENT_ACTION_BIND = "com.zenlevan.pad.remote.bind";
    public static final String ACTION_RECEIVE_DATA_USAGE = "com.zallato.received_datausage_update";
    public static final String ACTION_REQUEST_DATA_USAGE = "com.zallato.get_datausage";
    public static final String ACTION_BIND_TIME_OUT = "com.zallato.action.bind_time_out";
    public static final int WIFI_TYPE_NONE = 4;
    public static final int WIFI_TYPE_WAPI = 3;
    public static final int WIFI_TYPE_WPA = 2;
    public static final int WIFI_TYPE_WEP = 1;

    public static final String INTENT_ACTION_OTA_UPDATE_CHECK = "com.zenlevan.ota_updatecheck";
    public static final String INTENT_ACTION_OTA_UPDATE_UPDATE = "com.zenlevan.ota_update";
    public static final String INTENT_ACTION_OTA_UPDATE_ERROR = "com.zenlevan.ota_error";
    public static final String INTENT_ACTION_OTA_UPDATE_MSG = "com.zenlevan.ota_message";
    public static final String KEY_OTA_UPDATE_STATUS = "updateResultStatus";
    public static final String KEY_RESPONSE_CODE = "responseCode";

    /**
     * OTA statuses run consecutively from 1000 to 1014, and OTA_UNKNOWN_ERROR stands apart at
     * 1100, so a new code placed between 1014 and 1100 does not collide.
     */
    public static final int OTA_UPDATE_SUCCESS = 1000;
    public static final int OTA_UPDATE_FAIL = 1001;
    public static final int OTA_DOWNLOAD_SUCCESS = 1002;
    public static final int OTA_DOWNLOAD_FAIL = 1003;
    public static final int OTA_LOW_POWER = 1004;
    public static final int OTA_UPDATE_PROGRESSING = 1005;
    public static final int OTA_DOWNLOADING = 1006;
    public static final int OTA_CHECK_FAIL = 1007;
    public static final int OTA_CHECKING = 1008;
    public static final int OTA_NO_NEW_VERSION = 1009;
    public static final int OTA_INSTALL_FAIL = 1010;
    public static final int OTA_INSTALL_SUCCESS = 1011;
    public static final int OTA_MEMORY_LOW = 1012;
    public static final int OTA_NETWORK_AVAIL = 1013;
    public static final int OTA_MOBLIE_NETWORK = 1014;
    public static final int OTA_UNKNOWN_ERROR = 1100;
    /**
     * Must run before any endpoint is read for the debug choice to take effect. It reassigns every
     * URL field, so an endpoint added above must also be rebuilt here, or it keeps the host set at
     * class initialization.
     */
    public static void updateWebApi(Context context) {
        WEB_API = Utils.isDebugMode(context) ? DEV_WEB_API : REL_WEB_API;
        Log.d(TAG, "update web api: " + WEB_API);

        WEB_API_DEVICE = WEB_API + "/device";
        WEB_API_ZALLATO_DEVICE = WEB_API + "/zallato/device";
        WEB_API_ACCESS_TOKEN = WEB_API + "/oauth2/access_token";
        WEB_API_BAIDU_PUSH = WEB_API + "/baidu/push";
        WEB_API_CONFIRM_BIND = WEB_API + "/device/binding/confirmation/%s";
        WEB_API_REMOTE_ACTION_RESPONSE = WEB_API + "/device/%s/action";
        WEB_API_SYNC = WEB_API + "/sync/%s";
        WEB_API_REMOTE_PUSH = WEB_API + "/user/%s/message";
        WEB_API_PUSH_MESSAGE_ACK = WEB_API + "/message/confirmation/%s";
        WEB_API_ACCOUNT_ID = WEB_API + "/user";
        WEB_API_CLIENT_ID = WEB_API + "/mc/client";
        WEB_API_SSPUSH_IPADDR = WEB_API + "/mc/server";
        WEB_API_SSPUSH_ACK = WEB_API + "/mc/app/%s/user/%s";
        WEB_API_VERSION_NUM = WEB_API + "/users/status";
    }
}
