/*
 * On a popup push message, parses the custom content into a PopupMessage and opens PopupActivity
 * in a new task with the message's url as the "url" extra.
 */
package com.zallato.hd.remote.service.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.activity.PopupActivity;
import com.zallato.hd.remote.service.message.PopupMessage;
import com.zallato.hd.remote.service.message.PushMessage;

public class PopupMessageHandler implements MessageHandler {
    private Context mContext;

    public PopupMessageHandler(Context context) {
        mContext = context;
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_POPUP_MESSAGE;
    }

    @Override
    public void handleMessage(PushMessage message) {
        JsonObject jsonObject = message.getCustom_content();
        PopupMessage popupMessage = null;
        try {
            Gson gson = new Gson();
            popupMessage = gson.fromJson(jsonObject, PopupMessage.class);
        } catch (Exception e) {
            Log.d("RemoteService", "Cannot handle non JSON bind message.");
            return;
        }
        // If Gson returned null for null content, reading popupMessage.url throws here, and that
        // is logged as a failed activity start.
        try {
            Intent intent = new Intent(mContext, PopupActivity.class);
            // NEW_TASK allows starting from a non-activity context; MULTIPLE_TASK and
            // EXCLUDE_FROM_RECENTS match the flags BindMessageHandler uses for its prompt.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("url", popupMessage.url);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("RemoteService", "start activity failed.", e);
        }
    }
}
