/*
 * Bridges the native push library and Java: the native methods pass connection and login commands
 * down, and the static callbacks, called from native code, turn events into messages on the
 * Handler given to the constructor. The Handler sits in a static field, so the instance
 * constructed most recently decides where every callback is posted.
 */
package com.zallato.gallery;

import android.os.Handler;
import android.util.Log;

/** 消息推送中心的JNI接口封装 **/
public class MsgCenterNet
{
	public MsgCenterNet(Handler mHandler)
	{
		MsgCenterNet.mHandler = mHandler;
	}

	// JNI调用java的回调函数
	public static void OnSignedInResult_Java(int n_result)
	{
		Log.d(TAG, "OnSignedInResult_Java:" + n_result);
		// The result is boxed as the message obj; SSPushService parses its string form back into
		// an int.
		mHandler.sendMessage(mHandler.obtainMessage(SSPushService.MSG_DEVICE_LOGIN_RESULT, n_result));
	}

	public static void OnError_Java(int n_error_code, String str_error_desc)
	{
		Log.d(TAG, "OnError_Java::code:" + n_error_code + ":description:" + str_error_desc);
		// The error code goes in arg1 and the description in obj, and arg2 is set to 0.
		mHandler.sendMessage(mHandler.obtainMessage(SSPushService.MSG_NETWORK_ERROR, n_error_code, 0, str_error_desc));
	}
	
	public static void OnReceivePushMsg_Java(int nAppid, int nToUserId, int nFromUserId, int nMsgId, String sContent)
	{
		// The five values are bundled into one Serializable object so the service can attach them
		// to a broadcast Intent as a single extra.
		SSPushMsg pushMsg = new SSPushMsg(nAppid, nToUserId, nFromUserId, nMsgId, sContent);
		Log.d(TAG, "OnReceivePushMsg_Java::nAppid:" + nAppid + ":nToUserId:" + nToUserId + ":nFromUserId:" 
					+ nFromUserId + ":nMsgId:" + nMsgId + ":sContent:" + sContent);
		mHandler.sendMessage(mHandler.obtainMessage(SSPushService.MSG_RECEIVE_PUSH_MSG, pushMsg));
	}
	
	public static void OnAppUserSignedIn_Java(int nAppid, int nUserid, int n_result)
	{
		Log.d(TAG, "OnAppUserSignedIn_Java:nAppid:" + nAppid + ":nUserid:" + nUserid + ":n_result:" + n_result);
		// The app id and user id go in arg1 and arg2, and the result is boxed as obj.
		mHandler.sendMessage(mHandler.obtainMessage(SSPushService.MSG_APP_LOGIN_RESULT, nAppid, nUserid, n_result));
	}

	public static void OnAppUserLogout_Java(int nAppid, int nUserid)
	{
		Log.d(TAG, "OnAppUserLogout_Java:nAppid:" + nAppid + ":nUserid:" + nUserid);
	}
	
	private static Handler mHandler;
	private static final String TAG = "MsgCenterNet:";
	/**
	 * Loads the native library when the class is first initialized, before any native method can
	 * run.
	 */
	static
	{
		System.loadLibrary("ZallatoMsgNet");
	}
    // 客户端连接到服务器
    public native void ConnectServer(String ips);
    // 设置设备信息
    public native void SetDeviceInfo(int nClientId, String sSecret, String sDevTitle);
    // 停止客户端与服务器的连接
    public native void StopConnect();
    // 向服务器发送应用程序用户登录信息
    public native void SendAppLogin(int nAppId, int nUserId, String sToken);
    // 向服务器发送应用程序用户注销信息
    public native void SendAppLogout(int nAppId, int nUserId);
}
