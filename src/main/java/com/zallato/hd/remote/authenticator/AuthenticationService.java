/*
 * Creates one Authenticator when the service starts and hands its binder to every bind, so all
 * AccountManager calls reach that one instance.
 */
package com.zallato.hd.remote.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service through which the system's AccountManager reaches the device account's Authenticator. */
public class AuthenticationService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
