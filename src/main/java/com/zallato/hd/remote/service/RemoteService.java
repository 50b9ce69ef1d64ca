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
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.handler.BindMessageHandler;
import com.zallato.hd.remote.service.handler.DataSyncMessageHandler;
import com.zallato.hd.remote.service.handler.DeviceInfoUpdatedMessageHandler;
import com.zallato.hd.remote.service.handler.DispatchMessageHandler;
import com.zallato.hd.remote.service.handler.PopupMessageHandler;
import com.zallato.hd.remote.service.handler.RemoteControlMessageHandler;
import com.zallato.hd.remote.utils.NetworkUtilities;

import java.util.Arrays;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

/**
 * The remote-control service: it makes the PushManager with the push message handlers, and it signs the device in: the device's account (registered with the
 * server once), its auth token and its account id, and tells the gallery when the token is there.
 * INTENT_ACTION_RESTART (sent on a 403) drops the token and signs in again.
 */
public class RemoteService extends Service {
    private static final String TAG = "RemoteService";
    public static final String ACTION_TOKEN_INVALIDATED = "com.zenlevan.pad.token_invalidated";

    /** The sign-in runs here, one step after the other. */
    private Handler mWorker;
    private boolean mSignedIn;

    private final BroadcastReceiver mRestartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "restart: signing in again");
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
        Constants.updateWebApi(this);
        HandlerThread thread = new HandlerThread("RemoteService");
        thread.start();
        mWorker = new Handler(thread.getLooper());
        registerReceiver(mRestartReceiver, new IntentFilter(Constants.INTENT_ACTION_RESTART));
        PushManager.init(this, new BindMessageHandler(this), new DataSyncMessageHandler(this),
                new DeviceInfoUpdatedMessageHandler(this), new DispatchMessageHandler(this),
                new PopupMessageHandler(this), new RemoteControlMessageHandler(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                signIn();
            }
        });
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRestartReceiver);
        mWorker.getLooper().quit();
        super.onDestroy();
    }

    /** Once per service run: account, token, account id; then the gallery hears of the token. */
    private void signIn() {
        if (mSignedIn) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String name = Utils.accountName(this);
            String password = Utils.password(this);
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
            if (!Arrays.asList(accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)).contains(account)) {
                accountManager.addAccountExplicitly(account, password, null);
            }

            String token = Utils.token(this);
            if (TextUtils.isEmpty(token)) {
                // On a device the AccountManager asks our Authenticator; an AccountManager that
                // keeps tokens by itself has none yet, so the server is asked directly.
                token = accountManager.blockingGetAuthToken(account, Constants.AUTHTOKEN_TYPE, true);
                if (TextUtils.isEmpty(token)) {
                    token = NetworkUtilities.authenticate(this, name, password);
                }
                if (TextUtils.isEmpty(token)) {
                    Log.e(TAG, "no token for " + name);
                    return;
                }
                accountManager.setAuthToken(account, Constants.AUTHTOKEN_TYPE, token);
                preferences.edit().putString(Constants.SP_KEY_TOKEN, token).commit();
            }

            JSONObject user = NetworkUtilities.getAccount(token);
            SharedPreferences.Editor editor = preferences.edit()
                    .putInt(Constants.SP_KEY_ACCOUNT_ID, user.getInt("id"))
                    .putString(Constants.SP_KEY_SQUIRREL_NO, user.optString("bind_no", null));
            if (!TextUtils.isEmpty(user.optString("display_name"))) {
                editor.putString(Constants.SP_KEY_DISPLAY_NAME, user.getString("display_name"));
            }
            editor.commit();
            mSignedIn = true;
            Log.d(TAG, "signed in as " + name + ", account id " + Utils.accountId());
            sendBroadcast(new Intent(ACTION_TOKEN_INVALIDATED));
        } catch (AuthenticationException e) {
            // The kept token is refused: the next start gets a new one.
            Log.e(TAG, "sign in refused", e);
            invalidateToken();
        } catch (Exception e) {
            Log.e(TAG, "sign in failed", e);
        }
    }

    /** Drops the kept token, here and in the AccountManager. */
    private void invalidateToken() {
        String token = Utils.token(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(Constants.SP_KEY_TOKEN).commit();
        if (!TextUtils.isEmpty(token)) {
            AccountManager.get(this).invalidateAuthToken(Constants.ACCOUNT_TYPE, token);
        }
        mSignedIn = false;
    }
}
