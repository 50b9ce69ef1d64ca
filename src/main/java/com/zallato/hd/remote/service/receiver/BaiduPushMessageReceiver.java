package com.zallato.hd.remote.service.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.zallato.hd.remote.service.PushManager;
import com.zallato.hd.remote.service.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的接收器
 */
public class BaiduPushMessageReceiver extends FrontiaPushMessageReceiver {
    /**
     * 绑定请求的结果回调，成功时广播 user id 和 channel id。
     *
     * @param context   上下文
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        log(context, responseString);

        // The error code is always broadcast, but user id and channel id are added only on
        // success, so receivers must check the error extra (0 means success) before reading them.
        Intent intent = new Intent("com.zenlevan.pad.remote.bind");
        intent.putExtra("com.zenlevan.pad.remote.bind.error", errorCode);
        if (errorCode == 0) {
            // The bound flag is set before the broadcast goes out, so a receiver reacting to it
            // sees the new state.
            Utils.setBind(context, true);
            intent.putExtra("com.zenlevan.pad.remote.bind.userid", userId);
            intent.putExtra("com.zenlevan.pad.remote.bind.channelid", channelId);
        }
        context.sendBroadcast(intent);
    }


    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myValue = null;
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The second argument is false here; the other push receiver passes true for the messages
        // it delivers.
        PushManager.getInstance().handlePushMessage(message, false);
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context 上下文
     * @param title   推送的通知的标题
     * @param description   推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        // A click is only logged; no Intent or broadcast is sent from this callback.
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        log(context, notifyString);

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myValue = null;
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 设置成功的tag
     * @param failTags   设置失败的tag
     * @param requestId  请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " successTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        log(context, responseString);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 成功删除的tag
     * @param failTags   删除失败的tag
     * @param requestId  请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " successTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;
        log(context, responseString);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      当前应用设置的所有tag
     * @param requestId 请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        log(context, responseString);
    }

    /**
     * 解绑定的回调函数，成功时清除绑定标记。
     *
     * @param context   上下文
     * @param errorCode 错误码，0表示成功
     * @param requestId 请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        log(context, responseString);

        // The flag is cleared only on success; a failed unbind leaves the stored bound state as it
        // was.
        if (errorCode == 0) {
            Utils.setBind(context, false);
        }
        log(context, responseString);
    }

    /**
     * Prefixes the message with the local time as HH-mm-ss, e.g. "14-05-09: onUnbind errorCode=0
     * requestId = ...", and writes it at debug level under the RemoteService tag.
     */
    private void log(Context context, String message) {
        String logText = "";
        if (!"".equals(logText)) {
            logText += "\n";
        }

        // A new formatter on each call, so no SimpleDateFormat instance is shared between callback
        // threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
        logText += simpleDateFormat.format(new Date());
        logText += ": ";
        logText += message;

        Log.d("RemoteService", logText);
    }
}
