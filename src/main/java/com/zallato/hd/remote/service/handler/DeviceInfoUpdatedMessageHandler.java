/*
 * Parses a device-info update and, when it carries a non-empty display name, stores that name in
 * two places. One is the user data of the account named by the message's username; the other is
 * default SharedPreferences under "display_name".
 */
package com.zallato.hd.remote.service.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.message.DeviceInfoUpdatedMessage;
import com.zallato.hd.remote.service.message.PushMessage;

public class DeviceInfoUpdatedMessageHandler implements MessageHandler {
    private Context mContext;

    public DeviceInfoUpdatedMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_USER_DEVICE_INFO_UPDATED;
    }

    @Override
    public void handleMessage(PushMessage message) {
        JsonObject jsonObject = message.getCustom_content();
        DeviceInfoUpdatedMessage infoMessage;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            Gson gson = new Gson();
            infoMessage = gson.fromJson(jsonObject, DeviceInfoUpdatedMessage.class);
            String display_name = infoMessage.displayName();
            // A null or empty display name changes neither store.
            if (!TextUtils.isEmpty(display_name)) {
                // The account comes from the message's username with type "com.zenlevan.sync", not
                // from Utils.accountName.
                Account account = new Account(infoMessage.username, "com.zenlevan.sync");
                AccountManager.get(mContext).setUserData(account, "display_name", display_name);
                // commit writes synchronously, so the new name is on disk before the log line.
                preferences.edit().putString("display_name", display_name).commit();
                Log.d("RemoteService", "Display name has been updated to " + display_name);
            }
        } catch (Exception e) {
            // Parse errors, a null parsed message and AccountManager failures all end here with
            // the same log message.
            Log.d("RemoteService", "Cannot handle non JSON device info update message.");
            return;
        }
    }

}
