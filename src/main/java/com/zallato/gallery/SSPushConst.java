/*
 * Holds the broadcast action names and Intent extra keys that SSPushService and SSPushManager use
 * to send broadcasts and SSPushReceiver uses to read them. Sender and receiver only match when
 * both use these same constants.
 */
package com.zallato.gallery;

// 定义相关常量：消息推送
public final class SSPushConst
{
    // server --> client
    public final static String ACTION_SERVICE_BIND_RESULT = "com.zallato.gallery.SERVICE_BIND_RESULT";// 消息推送服务连接的结果
    public final static String BUNDLE_KEY_SERVICE_IS_CONNECTED = "BUNDLE_KEY_SERVICE_IS_CONNECTED"; //消息推送的服务是否连接成功
    public final static String ACTION_DEVICE_LOGIN_RESULT = "com.zallato.gallery.DEVICE_LOGIN_RESULT"; //[native] 客户端登录到服务器的结果
    public final static String BUNDLE_KEY_SIGNED_IN_RESULT = "BUNDLE_KEY_SIGNED_IN_RESULT"; // 登录结果
    public final static String ACTION_NETWORK_ERROR = "com.zallato.gallery.NETWORK_ERROR"; //[native] 网络错误
    public final static String BUNDLE_KEY_ERROR_CODE = "BUNDLE_KEY_ERROR_CODE"; // 错误代码
    public final static String BUNDLE_KEY_ERROR_DESC = "BUNDLE_KEY_ERROR_DESC"; // 错误信息描述
    public final static String ACTION_RECEIVE_PUSH_MSG = "com.zallato.gallery.RECEIVE_PUSH_MSG"; //[native] 收到服务器推送的信息
    public final static String BUNDLE_KEY_PUSH_MSG = "BUNDLE_KEY_PUSH_MSG"; // 推送的消息
    public final static String ACTION_APP_LOGIN_RESULT = "com.zallato.gallery.APP_LOGIN_RESULT"; //[native] 已登录到服务器的用户登录APP执行的结果
    /**
     * The app and user id keys go with ACTION_APP_LOGIN_RESULT, which also reuses
     * BUNDLE_KEY_SIGNED_IN_RESULT for its result.
     */
    public final static String BUNDLE_KEY_APP_ID = "BUNDLE_KEY_APP_ID";
    public final static String BUNDLE_KEY_USER_ID = "BUNDLE_KEY_USER_ID";
}
