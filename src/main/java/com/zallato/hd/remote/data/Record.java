/*
 * Immutable value for one synced record: raw data, signature, deletion flag, id, sync state and
 * dirty flag. It converts to and from JSON with the keys rawdata, digest, id, delete and sync.
 * toJSONObject never writes sync state or dirty, so a round trip resets them.
 */
package com.zallato.hd.remote.data;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public final class Record {

	private static final String TAG = "RemoteService.Record";

	private final long mRawRecordId;

	private final String mData;
	private final String mSignature;

	private final int mDeleted;
	private final long mSyncState;
	private final boolean mDirty;

	public long getRawContactId() {
		return mRawRecordId;
	}

	public String getSignature() {
		return mSignature;
	}

	public boolean isDeleted() {
		// Only the value 1 counts as deleted; any other int reads as not deleted.
		return mDeleted == 1;
	}

	public boolean isDirty() {
		return mDirty;
	}

	public long getSyncState() {
		return mSyncState;
	}

	public String getData() {
		return mData;
	}

	public JSONObject toJSONObject() {
		JSONObject jObject = new JSONObject();

		try {
			if (!TextUtils.isEmpty(mData))
				jObject.put("rawdata", mData);
			if (!TextUtils.isEmpty(mSignature))
				jObject.put("digest", mSignature);
			// An id of -1, which valueOf substitutes for a missing id, is left out of the JSON.
			if (mRawRecordId >= 0)
				jObject.put("id", mRawRecordId);
			if (mDeleted == 1)
				jObject.put("delete", mDeleted);
		} catch (Exception e) {
			Log.i(TAG, "Error converting RawContact to JSONObject" + e.toString());
		}

		return jObject;
	}

	public Record(String data, String signature, int delete, long rawContactId,
				   long syncState, boolean dirty) {
		mData = data;
		mSignature = signature;
		mDeleted = delete;
		mRawRecordId = rawContactId;
		mSyncState = syncState;
		mDirty = dirty;
	}

	public static Record valueOf(JSONObject obj) {
		Record record = null;
		try {
			String data = !obj.isNull("rawdata") ? obj.getString("rawdata") : null;
			String signature = !obj.isNull("digest") ? obj.getString("digest") : null;
			// Missing or null fields fall back to id -1, delete 0 and sync 0. A field of the wrong
			// type throws, the catch below logs it, and valueOf returns null.
			long id = !obj.isNull("id") ? obj.getLong("id") : -1;
			int delete = !obj.isNull("delete") ? obj.getInt("delete") : 0;
			long syncState = !obj.isNull("sync") ? obj.getLong("sync") : 0;

			// Parsed records are never dirty, while create and createDeletedContact always build
			// dirty records with sync state -1.
			record = new Record(data, signature, delete, id, syncState, false);
		} catch (Exception e) {
			Log.i(TAG, "Error parsing JSON contact object" + e.toString());
		}
		return record;
	}

	public static Record create(String data, int delete,
								long rawId, String signature) {
		return new Record(data, signature, delete, rawId, -1, true);
	}

	public static Record createDeletedContact(long rawId, String signature) {
		return new Record(null, signature, 1, rawId, -1, true);
	}

}
