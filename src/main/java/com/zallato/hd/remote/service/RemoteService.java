/*
 * Runs sign-in and push setup on a private HandlerThread so that blocking network and
 * AccountManager calls stay off the main thread. onStartCommand posts signIn, and mSignedIn makes
 * every run after the first success return at once. The restart receiver posts invalidateToken and
 * then signIn as one task, so the flag is cleared just before the retry. Credentials, token,
 * account id and push-server settings live in the default SharedPreferences, where Utils reads
 * them back and the SSPush bind receiver uses them to connect.
 */
package com.zallato.hd.remote.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallato.gallery.SSPushConst;
import com.zallato.gallery.SSPushManager;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.handler.BindMessageHandler;
import com.zallato.hd.remote.service.handler.DataSyncMessageHandler;
import com.zallato.hd.remote.service.handler.DeviceInfoUpdatedMessageHandler;
import com.zallato.hd.remote.service.handler.DispatchMessageHandler;
import com.zallato.hd.remote.service.handler.PopupMessageHandler;
import com.zallato.hd.remote.service.handler.RemoteControlMessageHandler;
import com.zallato.hd.remote.utils.NetworkUtilities;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

/**
 * The remote-control service: it makes the PushManager with the push message handlers, and it
 * signs the device in: the device's account (registered with the server once), its auth token and
 * its account id, and tells the gallery when the token is there. INTENT_ACTION_RESTART (sent on a
 * 403) drops the token and signs in again. Then it starts the SSPush client, and it sends Baidu's
 * bind result to the server.
 */
public class RemoteService extends Service {
    private static final String TAG = "RemoteService";
    /**
     * Sent after a successful sign-in has stored the token and account id.
     */
    public static final String ACTION_TOKEN_INVALIDATED = "com.zenlevan.pad.token_invalidated";

    /** The sign-in runs here, one step after the other. */
    private Handler mWorker;
    /**
     * Read and written only in tasks on mWorker, so it needs no locking; set once the account id
     * is stored and cleared by invalidateToken.
     */
    private boolean mSignedIn;

    /** SSPushService is bound: the push client connects to the push server. */
    private final BroadcastReceiver mPushBindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a result that lacks it is ignored.
            if (intent.getBooleanExtra(SSPushConst.BUNDLE_KEY_SERVICE_IS_CONNECTED, false)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // These are the values signIn stores before it starts SSPushManager; if they are
                // not stored yet, 0 and null are passed.
                SSPushManager.connect(preferences.getInt(Constants.SP_KEY_CLIENT_ID, 0),
                        preferences.getString(Constants.SP_KEY_CLIENT_SECRET, null),
                        preferences.getString(Constants.SP_KEY_SSPUSH_IPADDR, null));
            }
        }
    };

    /** Baidu's bind result: its user and channel ids go to the server. */
    private final BroadcastReceiver mBaiduBindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error extra reads as -1, so only an explicit 0 counts as a successful
            // bind.
            if (intent.getIntExtra(Constants.INTENT_EXTRA_ERROR, -1) != 0) {
                return;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("push_user_id", intent.getStringExtra(Constants.INTENT_EXTRA_USERID));
            params.put("push_channel_id", intent.getStringExtra(Constants.INTENT_EXTRA_CHANNELID));
            params.put("package", getPackageName());
            HashMap<String, String> headers = new HashMap<String, String>();
            // Uses the token stored by signIn; the request goes on the shared Volley queue, so the
            // replies arrive on the main thread.
            headers.put("Authorization", "Bearer " + Utils.token(context));
            HttpRequestQueue.getInstance().add(new CustomJsonRequest(Request.Method.POST, Constants.WEB_API_BAIDU_PUSH,
                    params, headers, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "baidu push bound on the server.");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "baidu push bind error " + error);
                            // Same forbidden handling as PushManager's acknowledgement: the
                            // broadcast comes back to mRestartReceiver.
                            if (error.networkResponse != null
                                    && error.networkResponse.statusCode == Constants.REQUEST_FORBIDDEN_CODE) {
                                Intent restart = new Intent(Constants.INTENT_ACTION_RESTART);
                                restart.putExtra(Constants.EXTRA_RELOGIN_NEED_PORMAT, true);
                                sendBroadcast(restart);
                            }
                        }
                    }));
        }
    };

    private final BroadcastReceiver mRestartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "restart: signing in again");
            // Both steps run in one task on the worker, so no queued signIn can run between
            // dropping the token and signing in again.
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    invalidateToken();
                    signIn();
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any receiver or sign-in, so the web API addresses in Constants are set
        // before the first request.
        Constants.updateWebApi(this);
        HandlerThread thread = new HandlerThread("RemoteService");
        thread.start();
        mWorker = new Handler(thread.getLooper());
        registerReceiver(mRestartReceiver, new IntentFilter(Constants.INTENT_ACTION_RESTART));
        registerReceiver(mPushBindReceiver, new IntentFilter(SSPushConst.ACTION_SERVICE_BIND_RESULT));
        registerReceiver(mBaiduBindReceiver, new IntentFilter(Constants.INTENT_ACTION_BIND));
        // The handlers are made once for each service creation; PushManager matches and runs them
        // in this order.
        PushManager.init(this, new BindMessageHandler(this), new DataSyncMessageHandler(this),
                new DeviceInfoUpdatedMessageHandler(this), new DispatchMessageHandler(this),
                new PopupMessageHandler(this), new RemoteControlMessageHandler(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts a sign-in; after a success it returns at once, and after a
        // failure it tries again.
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                signIn();
            }
        });
        // START_STICKY has the system restart the service after it is killed, which runs onCreate
        // and sign-in again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRestartReceiver);
        unregisterReceiver(mPushBindReceiver);
        unregisterReceiver(mBaiduBindReceiver);
        // Quitting the looper ends the worker thread; tasks still queued are dropped.
        mWorker.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Once per service run: account, token, account id; then the gallery hears of the token, and
     * the SSPush client starts with the client id and server that the server names.
     */
    private void signIn() {
        if (mSignedIn) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String name = Utils.accountName(this);
            String password = Utils.password(this);
            // With no stored credentials, the server registers this device by its serial and
            // telephony device id and returns a name and password, which are kept for later runs.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject device = NetworkUtilities.registerDevice(Build.SERIAL, telephony.getDeviceId());
                name = device.getString("username");
                password = device.getString("password");
                preferences.edit().putString(Constants.SP_KEY_ACCOUNT_NAME, name)
                        .putString(Constants.SP_KEY_PASSWORD, password).commit();
                Log.d(TAG, "device registered as " + name);
            }

            AccountManager accountManager = AccountManager.get(this);
            Account account = new Account(name, Constants.ACCOUNT_TYPE);
            // Accounts are equal by name and type, so the account is added only once;
            // addAccountExplicitly stores the password with it.
            if (!Arrays.asList(accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)).contains(account)) {
                accountManager.addAccountExplicitly(account, password, null);
            }

            // A stored token skips the whole token step; the server is asked for a new one only
            // after invalidateToken has dropped it.
            String token = Utils.token(this);
            if (TextUtils.isEmpty(token)) {
                // On a device the AccountManager asks our Authenticator; an AccountManager that
                // keeps tokens by itself has none yet, so the server is asked directly.
                token = accountManager.blockingGetAuthToken(account, Constants.AUTHTOKEN_TYPE, true);
                if (TextUtils.isEmpty(token)) {
                    token = NetworkUtilities.authenticate(this, name, password);
                }
                // Without any token the run ends with mSignedIn still false, so the next start
                // command tries again.
                if (TextUtils.isEmpty(token)) {
                    Log.e(TAG, "no token for " + name);
                    return;
                }
                // The token is kept both in the AccountManager and in preferences, where
                // Utils.token reads it.
                accountManager.setAuthToken(account, Constants.AUTHTOKEN_TYPE, token);
                preferences.edit().putString(Constants.SP_KEY_TOKEN, token).commit();
            }

            // The account id comes from the server; if the reply has no id, getInt throws and the
            // run ends without signing in.
            JSONObject user = NetworkUtilities.getAccount(token);
            SharedPreferences.Editor editor = preferences.edit()
                    .putInt(Constants.SP_KEY_ACCOUNT_ID, user.getInt("id"))
                    .putString(Constants.SP_KEY_SQUIRREL_NO, user.optString("bind_no", null));
            // A missing or empty display name leaves the stored one as it was.
            if (!TextUtils.isEmpty(user.optString("display_name"))) {
                editor.putString(Constants.SP_KEY_DISPLAY_NAME, user.getString("display_name"));
            }
            editor.commit();
            // Set before the push steps, so if they fail the error is logged and the next start
            // does not sign in again.
            mSignedIn = true;
            Log.d(TAG, "signed in as " + name + ", account id " + Utils.accountId());
            sendBroadcast(new Intent(ACTION_TOKEN_INVALIDATED));

            JSONObject client = NetworkUtilities.getPushClient(token);
            JSONObject server = NetworkUtilities.getPushServer(token);
            // Written with commit before SSPushManager starts, so mPushBindReceiver finds these
            // values when the bind result arrives.
            preferences.edit().putInt(Constants.SP_KEY_CLIENT_ID, client.getInt("client_id"))
                    .putString(Constants.SP_KEY_CLIENT_SECRET, client.getString("client_secret"))
                    .putString(Constants.SP_KEY_SSPUSH_IPADDR, server.getString("ipaddr")).commit();
            // SSPushManager.start is posted to the main thread instead of being called on the
            // worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SSPushManager.start(RemoteService.this);
                }
            });
        } catch (AuthenticationException e) {
            // The kept token is refused: the next start gets a new one.
            Log.e(TAG, "sign in refused", e);
            invalidateToken();
        } catch (Exception e) {
            // Any other failure, such as a network or JSON error, is only logged; mSignedIn keeps
            // whatever value it had.
            Log.e(TAG, "sign in failed", e);
        }
    }

    /** Drops the kept token, here and in the AccountManager. */
    private void invalidateToken() {
        // Read before the preference is removed so that the same value can be invalidated in the
        // AccountManager.
        String token = Utils.token(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(Constants.SP_KEY_TOKEN).commit();
        if (!TextUtils.isEmpty(token)) {
            AccountManager.get(this).invalidateAuthToken(Constants.ACCOUNT_TYPE, token);
        }
        // Cleared so that the next signIn runs the whole sequence instead of returning at once.
        mSignedIn = false;
    }
}
