/*
 * Sync adapter that sends the device's local records to the server and stores what comes back. It
 * tracks progress with a per-account sync marker kept in the account's user data. Each sync reads
 * the marker, fetches an auth token, collects local records and exchanges them over the network.
 * It then stores the returned records, saves the new marker from the server and clears the local
 * sync flags. Failures are logged, and most are counted in the sync result's stats.
 */
package com.zallato.hd.remote.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zallato.hd.remote.data.Record;
import com.zallato.hd.remote.utils.NetworkUtilities;

import java.io.IOException;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    private static final String SYNC_MARKER_KEY = "com.zenlevan.android.sync.marker";
    /**
     * Passed as notifyAuthFailure, so a failed token request does not post a notification to the
     * user.
     */
    private static final boolean NOTIFY_AUTH_FAILURE = false;

    private final AccountManager mAccountManager;

    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            // the sync marker stored with this account from the previous sync
            long lastSyncMarker = getServerSyncMarker(account);
            List<Record> dirtyRecords;
            List<Record> updatedRecords;

            // use the account manager to request the credentials
            String authtoken = mAccountManager.blockingGetAuthToken(account, "com.zenlevan.sync.authtoken", NOTIFY_AUTH_FAILURE);
            dirtyRecords = RecordManager.getDirtyRecords(mContext, account);

            // One-element array used as an out parameter, so syncRecords can hand back the new
            // marker along with the records.
            long[] newSyncState = new long[1];
            updatedRecords = NetworkUtilities.syncRecords(authtoken, lastSyncMarker, dirtyRecords, newSyncState);

            RecordManager.updateRecords(mContext, updatedRecords, lastSyncMarker);
            // update our own last sync marker
            setServerSyncMarker(account, newSyncState[0]);
            if (dirtyRecords.size() > 0) {
                RecordManager.clearSyncFlags(mContext, dirtyRecords);
            }
        } catch (final AuthenticatorException e) {
            // An authenticator failure is counted as a parse exception; a cancelled token request
            // is logged but not counted.
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AuthenticatorException", e);
        } catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledExcetpion", e);
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
        } catch (final AuthenticationException e) {
            Log.e(TAG, "AuthenticationException", e);
            syncResult.stats.numAuthExceptions++;
        } catch (final ParseException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "ParseException", e);
        } catch (final JSONException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "JSONException", e);
        }
    }

    /**
     * This helper function fetches the last known high-water-mark
     * we received from the server - or 0 if we've never synced.
     */
    private long getServerSyncMarker(Account account) {
        String markerString = mAccountManager.getUserData(account, SYNC_MARKER_KEY);
        if (!TextUtils.isEmpty(markerString)) {
            // setServerSyncMarker stores the marker as decimal text, so "1234" parses back to
            // 1234L; a missing or empty value gives 0.
            return Long.parseLong(markerString);
        }
        return 0;
    }

    /**
     * Save off the high-water-mark we receive back from the server
     */
    private void setServerSyncMarker(Account account, long marker) {
        mAccountManager.setUserData(account, SYNC_MARKER_KEY, Long.toString(marker));
    }
}
