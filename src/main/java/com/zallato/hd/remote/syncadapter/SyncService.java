/*
 * Builds one SyncAdapter when the service is created and returns that adapter's binder from every
 * bind, so all clients of the service share the same adapter instance.
 */
package com.zallato.hd.remote.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service through which the system runs the settings SyncAdapter. */
public class SyncService extends Service {
    /**
     * Created in onCreate, which runs before any onBind, so onBind never sees it null.
     */
    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
