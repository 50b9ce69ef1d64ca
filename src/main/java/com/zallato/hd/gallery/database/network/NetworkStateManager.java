/*
 * A process-wide singleton holding one connected flag: onNetworkConnected sets it,
 * onNetworkDisconnected clears it, and each call logs the change under the class tag. The instance
 * is created eagerly with the class, so getInstance never returns null.
 */
package com.zallato.hd.gallery.database.network;

import com.zallato.hd.gallery.log.Logger;

/** Keeps whether the network is connected, as the connectivity broadcasts tell it. */
public class NetworkStateManager {
    private static final String TAG = "NetworkStateManager";
    private static final NetworkStateManager instance = new NetworkStateManager();
    /**
     * Volatile, so a write made on one thread is seen by other threads without locking.
     */
    private volatile boolean connected;

    public static NetworkStateManager getInstance() {
        return instance;
    }

    public void onNetworkConnected() {
        connected = true;
        Logger.log(TAG, "connected");
    }

    public void onNetworkDisconnected() {
        connected = false;
        Logger.log(TAG, "disconnected");
    }
}
