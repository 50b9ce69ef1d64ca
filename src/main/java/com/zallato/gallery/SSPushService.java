/*
 * Runs the push client as a bound Service: onBind creates a MsgCenterNet and returns a Stub that
 * forwards each Binder call to its native methods. Native callbacks post to the static handler,
 * which turns each message type into a broadcast, limited to this package, with the matching
 * SSPushConst action and extras. onCreate must run before any message is handled, because the
 * handler relies on the static context that onCreate sets.
 */
package com.zallato.gallery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

/** 实现IPC跨进程进行通讯 **/
public class SSPushService extends Service
{
	/**
	 * Message codes that MsgCenterNet sets as msg.what; the handler's switch picks the broadcast
	 * by them.
	 */
	public static final int MSG_DEVICE_LOGIN_RESULT = 1;
	public static final int MSG_NETWORK_ERROR = 2;
	public static final int MSG_RECEIVE_PUSH_MSG = 3;
	public static final int MSG_APP_LOGIN_RESULT = 4;
	/**
	 * Static so the static handler can reach it; assigned in onCreate.
	 */
	private static Context mContext;
	private static final String TAG = "SSPushService:";
	/**
	 * Created on the first bind and reused afterwards, so repeated binds share one native client.
	 */
	private MsgCenterNet mMsgCenter;
	private static Handler mMsgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Intent intent = new Intent();
			intent.setPackage(mContext.getPackageName());
			switch (msg.what)
			{
			case MSG_DEVICE_LOGIN_RESULT:
			{
				// obj is the boxed result posted by MsgCenterNet, so parsing its string form gives
				// the int back, for example Integer 1 becomes "1" and then 1.
				int nResult = Integer.parseInt(msg.obj.toString());
				Log.d(TAG, "device login : return login result :" + nResult);
				intent.setAction(SSPushConst.ACTION_DEVICE_LOGIN_RESULT);
				intent.putExtra(SSPushConst.BUNDLE_KEY_SIGNED_IN_RESULT, nResult);
				mContext.sendBroadcast(intent);
				break;
			}
			case MSG_NETWORK_ERROR:
			{
				String sErrDesc = msg.obj.toString();
				Log.d(TAG, "network error : network error code:" + msg.arg1 + ":desc:" + sErrDesc);
				intent.setAction(SSPushConst.ACTION_NETWORK_ERROR);
				// arg1 carries the error code set by OnError_Java.
				intent.putExtra(SSPushConst.BUNDLE_KEY_ERROR_CODE, msg.arg1);
				intent.putExtra(SSPushConst.BUNDLE_KEY_ERROR_DESC, sErrDesc);
				mContext.sendBroadcast(intent);
				break;
			}
			case MSG_RECEIVE_PUSH_MSG:
			{
				SSPushMsg pushMsg = (SSPushMsg)msg.obj;
				Log.d(TAG, "MSG_RECEIVE_PUSH_MSG:" + msg.obj.toString());
				intent.setAction(SSPushConst.ACTION_RECEIVE_PUSH_MSG);
				// Stored as a Serializable extra, which SSPushReceiver reads back with
				// getSerializableExtra.
				intent.putExtra(SSPushConst.BUNDLE_KEY_PUSH_MSG, pushMsg);
				mContext.sendBroadcast(intent);
				break;
			}
			case MSG_APP_LOGIN_RESULT:
			{
				Log.d(TAG, "app login : " + msg.toString());
				int nResult = Integer.parseInt(msg.obj.toString());
				intent.setAction(SSPushConst.ACTION_APP_LOGIN_RESULT);
				// arg1 and arg2 hold the app id and user id as posted by OnAppUserSignedIn_Java.
				intent.putExtra(SSPushConst.BUNDLE_KEY_APP_ID, msg.arg1);
				intent.putExtra(SSPushConst.BUNDLE_KEY_USER_ID, msg.arg2);
				intent.putExtra(SSPushConst.BUNDLE_KEY_SIGNED_IN_RESULT, nResult);
				mContext.sendBroadcast(intent);
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Each method forwards straight to mMsgCenter, which onBind creates before it hands this
	 * object out.
	 */
	private final ISSPushAidlInterface.Stub mCallback = new ISSPushAidlInterface.Stub()
	{
		@Override
		// 客户端连接到服务器
		public void ConnectServer(String ips) throws RemoteException
		{
			mMsgCenter.ConnectServer(ips);
		}
		// 设置设备信息
		@Override
		public void SetDeviceInfo(int nClientId, String sSecret, String sDevTitle) throws RemoteException
		{
			mMsgCenter.SetDeviceInfo(nClientId, sSecret, sDevTitle);
		}
		// 停止客户端与服务器的连接
		@Override
		public void StopConnect() throws RemoteException
		{
			mMsgCenter.StopConnect();
		}
		// 向服务器发送应用程序用户登录信息
		@Override
		public void SendAppLogin(int nAppId, int nUserId, String sToken) throws RemoteException
		{
			mMsgCenter.SendAppLogin(nAppId, nUserId, sToken);
		}
		// 向服务器发送应用程序用户注销信息
		@Override
		public void SendAppLogout(int nAppId, int nUserId) throws RemoteException
		{
			mMsgCenter.SendAppLogout(nAppId, nUserId);
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate");
		SSPushService.mContext = this;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		// Later binds keep the existing native client instead of creating a second one.
		if(mMsgCenter == null)
		{
			Log.d(TAG, "MsgCenterNet object is null , so new object.");
			mMsgCenter = new MsgCenterNet(SSPushService.mMsgHandler);
		}
		else 
		{
			Log.d(TAG, "MsgCenterNet object is not null , so reuse object.");
		}
		// The same Stub is returned on every bind.
		return this.mCallback;
	}

}
