/*
 * Decodes the push broadcasts sent by SSPushService and turns each known action into a call to one
 * of the abstract callbacks that a subclass implements. Values are read with the same SSPushConst
 * keys the service wrote, and a missing int extra reads as 0.
 */
package com.zallato.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class SSPushReceiver extends BroadcastReceiver
{
	public abstract void OnSignedInResult_Java(int n_result);
	public abstract void OnError_Java(int n_error_code, String str_error_desc);
	public abstract void OnReceivePushMsg_Java(int nAppid, int nToUserId, int nFromUserId, int nMsgId, String sContent);
	public abstract void OnAppUserSignedIn_Java(int nAppid, int nUserid, int n_result);
	public abstract void OnAppUserLogout_Java(int nAppid, int nUserid);
	private static final String TAG = "SSPushMsgReceiver:";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d(TAG, "onReceive:action:" + action);
		// Actions not matched here, including ACTION_SERVICE_BIND_RESULT, are only logged.
		if(SSPushConst.ACTION_DEVICE_LOGIN_RESULT.equals(action))
		{
			int nResult = intent.getIntExtra(SSPushConst.BUNDLE_KEY_SIGNED_IN_RESULT, 0);
			Log.d(TAG, "BUNDLE_KEY_SIGNED_IN_RESULT:" + nResult);
			this.OnSignedInResult_Java(nResult);
		}
		else if(SSPushConst.ACTION_NETWORK_ERROR.equals(action))
		{
			int nErrCode = intent.getIntExtra(SSPushConst.BUNDLE_KEY_ERROR_CODE, 0);
			String sErrDesc = intent.getStringExtra(SSPushConst.BUNDLE_KEY_ERROR_DESC);
			this.OnError_Java(nErrCode, sErrDesc);
		}
		else if(SSPushConst.ACTION_RECEIVE_PUSH_MSG.equals(action))
		{
			// The extra is the SSPushMsg the service attached, and its fields are unpacked into
			// the callback's separate arguments.
			SSPushMsg pushMsg = (SSPushMsg)intent.getSerializableExtra(SSPushConst.BUNDLE_KEY_PUSH_MSG);
			this.OnReceivePushMsg_Java(pushMsg.mAppId, pushMsg.mToUserId, pushMsg.mFromUserId, pushMsg.mMessageId, pushMsg.mContent);
		}
		else if(SSPushConst.ACTION_APP_LOGIN_RESULT.equals(action))
		{
			int nAppId = intent.getIntExtra(SSPushConst.BUNDLE_KEY_APP_ID, 0);
			int nUserId = intent.getIntExtra(SSPushConst.BUNDLE_KEY_USER_ID, 0);
			// The result shares BUNDLE_KEY_SIGNED_IN_RESULT with the device login action; only the
			// action string tells the two apart.
			int nResult = intent.getIntExtra(SSPushConst.BUNDLE_KEY_SIGNED_IN_RESULT, 0);
			this.OnAppUserSignedIn_Java(nAppId, nUserId, nResult);
		}
	}

}
