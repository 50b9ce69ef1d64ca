/*
 * Broadcast receiver that starts RemoteService. It never checks the intent's action, so every
 * broadcast delivered to it starts the service.
 */
package com.zallato.hd.remote.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallato.hd.remote.service.RemoteService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RemoteService.BootCompletedReceiver", "starting service...");
        context.startService(new Intent(context, RemoteService.class));
    }
}
