/*
 * Gathers ContentProviderOperations in a list and applies them together in one applyBatch call on
 * Constants.CONTENT_AUTHORITY.
 */
package com.zallato.hd.remote.platform;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.zallato.hd.remote.data.Constants;

import java.util.ArrayList;

/** Operations on the synced settings, applied together. */
public class BatchOperation {
    private static final String TAG = "RemoteService.BatchOperation";
    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    public void execute() {
        // With nothing queued, the provider is never called.
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mResolver.applyBatch(Constants.CONTENT_AUTHORITY, mOperations);
        } catch (Exception e) {
            Log.e(TAG, "storing the synced records failed", e);
        }
        // The list is cleared after a success and after a logged failure alike, so a later execute
        // never sends these operations again.
        mOperations.clear();
    }
}
