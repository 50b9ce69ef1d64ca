/*
 * Turns bind and apply push messages into the DialogActivity prompt, passing the requester's
 * decoded display name, avatar and confirm URL. It remembers the last confirm URL it launched and
 * drops messages that repeat it. A bind-timeout broadcast, which DialogActivity sends when confirm
 * times out, clears that URL and shows a toast asking the user to bind again.
 */
package com.zallato.hd.remote.service.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallato.hd.remote.service.MessageHandler;
import com.zallato.hd.remote.service.activity.DialogActivity;
import com.zallato.hd.remote.service.message.BindMessage;
import com.zallato.hd.remote.service.message.PushMessage;

import java.net.URLDecoder;

public class BindMessageHandler implements MessageHandler {
    private Context mContext;
    /**
     * Confirm URL of the last prompt launched; null means no repeat check applies.
     */
    private String oldUrl;

    public BindMessageHandler(Context context) {
        mContext = context;
    	IntentFilter filter = new IntentFilter("com.zallato.action.bind_time_out");
        // Each handler instance registers its own receiver on mContext for the timeout action.
        mContext.registerReceiver(new BroadcastReceiver() {
    		
    		@Override
			public void onReceive(Context context, Intent intent) {
    			oldUrl = null;
    			Toast.makeText(mContext, "您的网络连接貌似有点问题，请重新绑定~", Toast.LENGTH_LONG).show();
			}
    	}, filter);
    }

    @Override
    public boolean match(PushMessage message) {
        return message.getType() == PushMessage.MSG_USER_DEVICE_BINDING || message.getType() == PushMessage.MSG_USER_DEVICE_APPLY;
    }

    @Override
    public void handleMessage(PushMessage message) {
        JsonObject jsonObject = message.getCustom_content();
        BindMessage bindMessage = null;
        try {
            Gson gson = new Gson();
            bindMessage = gson.fromJson(jsonObject, BindMessage.class);
        } catch (Exception e) {
            Log.d("RemoteService", "Cannot handle non JSON bind message.");
            return;
        }
        // Gson returns null for null content, and a message without confirm_url cannot be
        // confirmed, so both are dropped silently.
        if (bindMessage == null || bindMessage.confirm_url == null) {
            return;
        }
        // For example, two pushes carrying the same URL open only one prompt; the second is only
        // logged.
        if(bindMessage.confirm_url.equals(oldUrl)){
        	Log.d("RemoteService", "repeat bind request.");
        } else {
        	try {
                Intent intent = new Intent(mContext, DialogActivity.class);
                // NEW_TASK is needed to start an activity from a non-activity context; the prompt
                // is also kept out of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Decodes percent-escapes in the display name, and '+' becomes a space.
                intent.putExtra("display_name", URLDecoder.decode(bindMessage.displayName()));
                intent.putExtra("avatar", bindMessage.user.avatar);
                intent.putExtra("confirm_url", bindMessage.confirm_url);
                // The URL is recorded before startActivity, so if the start throws, a retry with
                // the same URL is still treated as a repeat.
                oldUrl = bindMessage.confirm_url;
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.e("RemoteService", "start activity failed.", e);
            }
        }
    }
}
