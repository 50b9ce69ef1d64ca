/*
 * Answers MSG_APP_SYNC push messages by requesting an immediate manual sync of the "settings"
 * authority for the device's "com.zenlevan.sync" account; the message content does not change the
 * request.
 */
package com.zallato.hd.remote.service.handler;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.remote.service.message.PushMessage;

public class DataSyncMessageHandler implements MessageHandler {
    private Context mContext;

    public DataSyncMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_APP_SYNC;
    }

    @Override
    public void handleMessage(PushMessage message) {
        message.getCustom_content();
        
        Bundle extras = new Bundle();
        // MANUAL makes the sync ignore the user's sync settings and backoff, and EXPEDITED asks
        // for it to run as soon as possible.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(Utils.accountName(mContext), "com.zenlevan.sync"), "settings", extras);
    }
}
