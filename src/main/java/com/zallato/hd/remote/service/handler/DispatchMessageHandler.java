/*
 * Forwards unbind, user-updated and moment added, deleted and updated push messages as their
 * original raw text in a "com.zenlevan.pad.message" broadcast, the same action DialogActivity uses
 * for its user-updated notice.
 */
package com.zallato.hd.remote.service.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.message.PushMessage;

public class DispatchMessageHandler implements MessageHandler {
    private Context mContext;

    public DispatchMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_USER_DEVICE_UNBIND || message.getType() == PushMessage.MSG_USER_UPDATED
                || message.getType() == PushMessage.MSG_MOMENT_ADDED || message.getType() == PushMessage.MSG_MOMENT_DELETED
                || message.getType() == PushMessage.MSG_MOMENT_UPDATED;
    }

    @Override
    public void handleMessage(PushMessage message) {
        Intent intent = new Intent("com.zenlevan.pad.message");
        // The original text is forwarded rather than re-serialized, so receivers get the exact
        // pushed payload.
        intent.putExtra("message", message.mOriginMessage);
        Log.d("RemoteService", "Dispatch push message " + message.mOriginMessage);
        mContext.sendBroadcast(intent);
    }

}
