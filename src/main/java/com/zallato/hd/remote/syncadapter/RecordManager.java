package com.zallato.hd.remote.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.zallato.hd.remote.data.Record;
import com.zallato.hd.remote.platform.BatchOperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the local records to sync and stores what comes back from the server.
 */
public class RecordManager {
    private static final String TAG = "RemoteService.RecordManager";
    private static final String SP_KEY_SIGNATURE = "signature";
    /**
     * Logs the records received from the server and stores the signature of each one.
     * @param context the context
     * @param records the records received from the server
     * @param lastSyncMarker the last sync marker
     * @return the highest sync state among the records
     */
    public static synchronized long updateRecords(Context context, final List<Record> records, long lastSyncMarker) {
        // Starts at 0, so an empty list returns 0 and a negative sync state is never returned.
        long highestSyncState = 0;
        for (Record record : records) {
            record.getData();
            Log.d("RemoteService", record.toJSONObject().toString());
            if (record.getSyncState() > highestSyncState) {
                highestSyncState = record.getSyncState();
            }
            Log.d(TAG, "updateRecords signature "+record.getSignature() );
            // Every record writes the same key, so after the loop only the last record's signature
            // remains; commit() writes synchronously on each pass.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SP_KEY_SIGNATURE, record.getSignature()).commit();

        }
        return highestSyncState;

    }

    /**
     * Builds a single record from a few screen-related system settings and the last stored signature.
     * @param context the context
     * @param account the account to sync
     * @return a list holding the local record
     */
    public static List<Record> getDirtyRecords(final Context context, final Account account) {
        Log.i(TAG, "*** Looking for local dirty records");
        // Holds at most one record; it stays empty only if building the JSON fails.
        final List<Record> records = new ArrayList<Record>();
        ContentResolver contentResolver = context.getContentResolver();
        // Each setting reads as 0 when missing. All six go into one JSON object, e.g.
        // {"screen_brightness":102,"screen_off_timeout":60000,...}, sent as a single record.
        int screen_brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0);
        int screen_brightness_mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        int screen_off_timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
        int accelerometer_rotation = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        int haptic_feedback_enabled = Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        int sound_effects_enabled = Settings.System.getInt(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("screen_brightness", screen_brightness);
            jsonObject.put("screen_brightness_mode", screen_brightness_mode);
            jsonObject.put("screen_off_timeout", screen_off_timeout);
            jsonObject.put("accelerometer_rotation", accelerometer_rotation);
            jsonObject.put("haptic_feedback_enabled", haptic_feedback_enabled);
            jsonObject.put("sound_effects_enabled", sound_effects_enabled);
            // Echoes back the signature last stored by updateRecords; an empty string is sent when
            // none has been stored yet.
            String signature = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_KEY_SIGNATURE, "");
            Record record = Record.create(jsonObject.toString(), 0, 0L, signature);
            records.add(record);
        } catch (JSONException e) {

        }

        return records;
    }

    /**
     * Walks the records sent to the server in a given batch and runs the batch.
     * @param context the context
     * @param records the records included in the batch
     */
    public static void clearSyncFlags(
            final Context context,
            final List<Record> records) {

        Log.i(TAG, "*** Clearing Sync-related Flags");
        ContentResolver resolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, resolver);
        for (Record record : records) {
            if (record.isDeleted()) {
                Log.i(TAG, "Deleting contact: " + Long.toString(record.getRawContactId()));
            } else if (record.isDirty()) {
            }
        }
        batchOperation.execute();
    }
}
