package com.zallato.hd.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// placeholder until its issue lands
public class RemoteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
