/*
 * Gives app code static calls that bind to SSPushService and drive it through the Binder
 * interface. start has to come first: it stores the Context and binds, and the ServiceConnection
 * then fills pushService and broadcasts ACTION_SERVICE_BIND_RESULT. connect, appLogin and
 * sendAppLogout do nothing while pushService is null, and they log a RemoteException instead of
 * throwing it.
 */
package com.zallato.gallery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/** 消息推送服务的管理类 **/
public class SSPushManager
{
	/**
	 * Set in start and used by notifyServiceIsConnected for the package name and for sending the
	 * broadcast.
	 */
	private static Context mContext;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every command checks it
	 * before calling.
	 */
	private static ISSPushAidlInterface pushService;
	private static final String TAG = "SSPushManager:";
    private static ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "onServiceDisconnected");
			pushService = null;
			SSPushManager.notifyServiceIsConnected(false);
		}		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "onServiceConnected");
			pushService = ISSPushAidlInterface.Stub.asInterface(service);
			SSPushManager.notifyServiceIsConnected(true);
		}
	};
	/** 绑定消息推送服务，已绑定时直接通知连接结果 **/
	public static void start(Context context)
	{
		Log.d(TAG, "start");
		mContext = context;
        if (pushService == null)
        {
        	Intent serviceIntent = new Intent();
        	serviceIntent.setClass(context, SSPushService.class);
        	// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        	// through serviceConnection, not as a result of this call.
        	context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        else
        {
			// Already bound, so listeners get a connected broadcast at once without a second bind.
			SSPushManager.notifyServiceIsConnected(true);
		}
 	}
	/** 将消息推送服务连接到指定的服务器地址 **/
    public static void connect(int nClientId, String sClientSecret, String sServerAddress)
    {
    	if(pushService != null)
    	{
			try
			{
				Log.d(TAG, "connect:client_id:" + nClientId + ":ips:" + sServerAddress);
				// Runs stop, then device info, then connect, so any existing connection is closed
				// before the device info for the new one is set.
				pushService.StopConnect();
				// The device model name from Build.MODEL is sent as the device title.
				pushService.SetDeviceInfo(nClientId, sClientSecret, Build.MODEL);
		    	pushService.ConnectServer(sServerAddress);
			} catch (RemoteException e)
			{
				e.printStackTrace();
				Log.d(TAG, "connect:" + e);
			}
    	}
    }
    /** 使用默认密钥的用户登录 **/
    public static void appLogin(int nAppId, int nUserId)
    {
    	SSPushManager.appLogin(nAppId, nUserId, "YOUR_APP_SECRET");
    }
    /** 使用自定义密钥的用户登录 **/
    public static void appLogin(int nAppId, int nUserId, String sToken)
    {
    	if(pushService != null)
    	{
			try
			{
				Log.d(TAG, "appLogin:appId:" + nAppId + ":acc_id:" + nUserId);
				pushService.SendAppLogin(nAppId, nUserId, sToken);
			} catch (RemoteException e)
			{
				e.printStackTrace();
				Log.d(TAG, "appLogin:" + e);
			}
    	}
    }
    /** 用户注销 **/
    public static void sendAppLogout(int nAppId, int nUserId)
    {
    	if(pushService != null)
    	{
			try
			{
				Log.d(TAG, "sendAppLogout:nAppId:" + nAppId + ":nUserId:" + nUserId);
				pushService.SendAppLogout(nAppId, nUserId);
			} catch (RemoteException e)
			{
				e.printStackTrace();
				Log.d(TAG, "sendAppLogout:" + e);
			}
    	}
    }

	private static void notifyServiceIsConnected(boolean isConnect)
	{
		Intent intent = new Intent();
		intent.setAction(SSPushConst.ACTION_SERVICE_BIND_RESULT);
		// Limits the broadcast to this app's package, so only receivers in this app get it.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(SSPushConst.BUNDLE_KEY_SERVICE_IS_CONNECTED, isConnect);
		mContext.sendBroadcast(intent);
	}
}
