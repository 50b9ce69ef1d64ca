/*
 * Receiver for the SSPush channel that logs connection events, passes incoming push text to the
 * shared PushManager, and acknowledges app sign-in to the web API. A sign-in result of 1 leads to
 * an app login under the stored account id. The later app-user sign-in callback then posts an
 * authorised ACK. A forbidden reply to that ACK broadcasts a service restart that asks for
 * re-login.
 */
package com.zallato.hd.remote.service.receiver;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallato.gallery.SSPushManager;
import com.zallato.gallery.SSPushReceiver;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.CustomJsonRequest;
import com.zallato.hd.remote.service.HttpRequestQueue;
import com.zallato.hd.remote.service.PushManager;
import com.zallato.hd.remote.service.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class SSPushMessageReceiver extends SSPushReceiver {
    @Override
    public void OnError_Java(int nErrorCode, String sErrorMsg) {
        Log.d("RemoteService", "OnError_Java::code:" + nErrorCode + ":description:" + sErrorMsg);
    }


    @Override
    public void OnSignedInResult_Java(int nResult) {
        int account_id = Utils.accountId();
        Log.d("RemoteService", "OnSignedInResult_Java:" + nResult + ", account_id=" + account_id);
        // Only a result of 1 triggers the app login; other results are just logged.
        if(nResult == 1){
            SSPushManager.appLogin(Constants.SSPUSH_APP_ID, account_id);
        }

    }

    @Override
    public void OnReceivePushMsg_Java(int nAppid, int nToUserId, int nFromUserId, int nMsgId, String sContent) {
        Log.d("RemoteService", "OnReceivePushMsg_Java::nAppid:"+nAppid+":nToUserId:"+nToUserId
                +":nFromUserId:"+nFromUserId+":nMsgId:"+nMsgId+":sContent:"+sContent);

        // Passes true here, while the Baidu receiver passes false for the same call.
        PushManager.getInstance().handlePushMessage(sContent, true);
    }

    @Override
    public void OnAppUserSignedIn_Java(int nAppid, final int nUserid, int n_result) {
        // The ACK URL is filled from the format with the app id and the stored account id, not
        // with the nUserid this callback receives.
        String url = String.format(Constants.WEB_API_SSPUSH_ACK, Constants.SSPUSH_APP_ID, Utils.accountId());
        Log.d("RemoteService", "OnAppUserSignedIn_Java:nAppid:" + nAppid + ";nUserid:" + nUserid + ";" +
                "n_result:" + n_result + ";url:" + url);

        HashMap<String, String> headers = new HashMap<String, String>();
        // The stored token goes in as a bearer Authorization header, and the request body is null.
        headers.put("Authorization", "Bearer " + Utils.token());
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, url, null, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("RemoteService", "SSPUSH ACK Response OK.");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("RemoteService", "SSPUSH ACK error " + error.getMessage());

                        // networkResponse is null when no HTTP reply came back, so the restart
                        // broadcast is sent only for a reply carrying the forbidden status code.
                        if(error.networkResponse != null && error.networkResponse.statusCode == Constants.REQUEST_FORBIDDEN_CODE){
                            Intent intent = new Intent("com.zenlevan.pad.remote.service.restart");
                            intent.putExtra("extra_relogin_need_pormat", true);
                            GalleryApp.getInstance().sendBroadcast(intent);
                        }
                    }
                });
        // Volley runs the request asynchronously, so this callback returns before either listener
        // runs.
        HttpRequestQueue.getInstance().add(request);
    }

    @Override
    public void OnAppUserLogout_Java(int nAppid, int nUserid) {
        Log.d("RemoteService", "OnAppUserLogout_Java:nAppid:"+nAppid+":nUserid:"+nUserid);
    }

}
