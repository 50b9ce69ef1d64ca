/*
 * Defines a Binder interface with five commands that return nothing (connect, set device info,
 * stop, app login, app logout) and the code that packs and unpacks their arguments. A caller wraps
 * a service's IBinder through Stub.asInterface. If the binder lives in the same process, the
 * service object comes back directly. Otherwise a Proxy writes the interface token and each
 * argument into a Parcel and sends it with a transaction code. On the service side Stub.onTransact
 * checks the token, reads the arguments in the order they were written and calls the matching
 * abstract method, so the writes and reads for each method must stay identical in order and type.
 */
package com.zallato.gallery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** 将消息推送中心本身作为Service来使用 **/
public interface ISSPushAidlInterface extends IInterface
{
    /**
     * Base class the service extends; its constructor registers the object under the descriptor so
     * callers in the same process get it back from asInterface and skip Parcel marshalling.
     */
    public abstract class Stub extends Binder implements ISSPushAidlInterface
    {
        /**
         * Client-side implementation used when the binder belongs to another process; each method
         * blocks in transact until the service has replied.
         */
        private static class Proxy implements ISSPushAidlInterface
        {
            /**
             * Binder of the service; every call is sent through it and asBinder returns it.
             */
            private IBinder remote;
            Proxy(IBinder remote)
            {
                this.remote = remote;
            }
            public IBinder asBinder()
            {
                return this.remote;
            }
            // 客户端连接到服务器
            public void ConnectServer(String ips) throws RemoteException
            {
                // Both parcels come from the platform pool and must be recycled once, which the
                // finally block does even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token must match the descriptor the Stub checks in enforceInterface, or
                    // the service rejects the parcel.
                    data.writeInterfaceToken("com.zallato.gallery.ISSPushAidlInterface");
                    data.writeString(ips);
                    // Flag 0 makes this a blocking call that waits for the service's reply parcel.
                    remote.transact(Stub.TRANSACTION_ConnectServer, data, reply, 0);
                    // Rethrows here an exception the service side recorded in the reply; on
                    // success onTransact wrote only the no-exception marker, so nothing else is
                    // read.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            // 设置设备信息
            public void SetDeviceInfo(int nClientId, String sSecret, String sDevTitle) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zallato.gallery.ISSPushAidlInterface");
                    // The order int, string, string must match the three reads in the
                    // SetDeviceInfo case of onTransact.
                    data.writeInt(nClientId);
                    data.writeString(sSecret);
                    data.writeString(sDevTitle);
                    remote.transact(Stub.TRANSACTION_SetDeviceInfo, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            // 停止客户端与服务器的连接
            public void StopConnect() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zallato.gallery.ISSPushAidlInterface");
                    // Only the token is sent because StopConnect has no arguments.
                    remote.transact(Stub.TRANSACTION_StopConnect, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            // 向服务器发送应用程序用户登录信息
            public void SendAppLogin(int nAppId, int nUserId, String sToken) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zallato.gallery.ISSPushAidlInterface");
                    // nAppId is written before nUserId and onTransact reads them back by position,
                    // so swapping these two writes would swap the values on the service side.
                    data.writeInt(nAppId);
                    data.writeInt(nUserId);
                    data.writeString(sToken);
                    remote.transact(Stub.TRANSACTION_SendAppLogin, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            // 向服务器发送应用程序用户注销信息
            public void SendAppLogout(int nAppId, int nUserId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zallato.gallery.ISSPushAidlInterface");
                    data.writeInt(nAppId);
                    data.writeInt(nUserId);
                    remote.transact(Stub.TRANSACTION_SendAppLogout, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        /**
         * Returns null for a null binder, the local Stub when the binder was registered in this
         * process under the descriptor, and otherwise a new Proxy that marshals calls to the other
         * process; callers must handle the null case.
         */
        public static ISSPushAidlInterface asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.zallato.gallery.ISSPushAidlInterface");
            // A local object found under this descriptor that is not an ISSPushAidlInterface is
            // treated like a remote binder and wrapped in a Proxy.
            if (iface == null || (iface instanceof ISSPushAidlInterface) == false)
            {
                return new Proxy(binder);
            }
            return (ISSPushAidlInterface) iface;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each known code verifies the token, reads the arguments as the Proxy wrote them, runs
         * the implementation and writes the no-exception marker the Proxy's readException expects;
         * returning true tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case Stub.TRANSACTION_ConnectServer:
                {
                    data.enforceInterface("com.zallato.gallery.ISSPushAidlInterface");
                    ConnectServer(data.readString());
                    reply.writeNoException();
                    break;
                }
                case Stub.TRANSACTION_SetDeviceInfo:
                {
                    data.enforceInterface("com.zallato.gallery.ISSPushAidlInterface");
                    // Java evaluates arguments left to right, so the values are read as client id,
                    // secret, then device title, matching the Proxy's write order.
                    this.SetDeviceInfo(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                }
                case Stub.TRANSACTION_StopConnect:
                {
                    data.enforceInterface("com.zallato.gallery.ISSPushAidlInterface");
                    StopConnect();
                    reply.writeNoException();
                    break;
                }
                case Stub.TRANSACTION_SendAppLogin:
                {
                    data.enforceInterface("com.zallato.gallery.ISSPushAidlInterface");
                    SendAppLogin(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                }
                case Stub.TRANSACTION_SendAppLogout:
                {
                    data.enforceInterface("com.zallato.gallery.ISSPushAidlInterface");
                    SendAppLogout(data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                }
                // Answers the platform's descriptor query with the same string used as the token,
                // without enforcing a token first.
                case Stub.INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.zallato.gallery.ISSPushAidlInterface");
                    break;
                }
                default:
                    // Codes not listed here fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION, 0 to 4 in declaration order; Proxy and
         * onTransact both use these constants, so client and service agree as long as both use
         * this class.
         */
        private static final int TRANSACTION_ConnectServer = IBinder.FIRST_CALL_TRANSACTION + 0;
        private static final int TRANSACTION_SetDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_StopConnect = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_SendAppLogin = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_SendAppLogout = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Registering this object under the descriptor is what lets asInterface return it directly
         * to callers in the same process.
         */
        public Stub()
        {
            this.attachInterface(this, "com.zallato.gallery.ISSPushAidlInterface");
        }
    }
    // 客户端连接到服务器
    public void ConnectServer(String ips) throws RemoteException;
    // 设置设备信息
    public void SetDeviceInfo(int nClientId, String sSecret, String sDevTitle) throws RemoteException;
    // 停止客户端与服务器的连接
    public void StopConnect() throws RemoteException;
    // 向服务器发送应用程序用户登录信息
    public void SendAppLogin(int nAppId, int nUserId, String sToken) throws RemoteException;
    // 向服务器发送应用程序用户注销信息
    public void SendAppLogout(int nAppId, int nUserId) throws RemoteException;
}
