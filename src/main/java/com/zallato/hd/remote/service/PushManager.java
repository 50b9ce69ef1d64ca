/*
 * Parses each pushed JSON string into a PushMessage with Gson, keeps the raw text on it, and posts
 * an acknowledgement for its token through the shared Volley queue. It then queues the message for
 * every handler whose match accepts it. The handlers run on one HandlerThread, so all handling is
 * serial, in handler-list order and in the order messages arrive. A forbidden reply to the
 * acknowledgement broadcasts INTENT_ACTION_RESTART, which RemoteService answers by signing in
 * again.
 */
package com.zallato.hd.remote.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.message.PushMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Takes the push messages of both push channels, acknowledges each to the server and hands it to
 * every handler that matches it, off the main thread.
 */
public class PushManager {
    private static final String TAG = "RemoteService.PushManager";
    /**
     * Replaced by every init call; getInstance returns null until the first one.
     */
    private static PushManager sInstance;

    private final Context mContext;
    private final List<MessageHandler> mHandlers;
    /**
     * Bound to its own HandlerThread's looper, so handler work never runs on the caller's thread.
     */
    private final Handler mWorker;

    private PushManager(Context context, MessageHandler... handlers) {
        mContext = context;
        // A fixed list over the given array, in the order RemoteService passes the handlers.
        mHandlers = Arrays.asList(handlers);
        HandlerThread thread = new HandlerThread("PushManager");
        thread.start();
        mWorker = new Handler(thread.getLooper());
    }

    /** Made by RemoteService with its handlers. */
    public static synchronized PushManager init(Context context, MessageHandler... handlers) {
        sInstance = new PushManager(context, handlers);
        return sInstance;
    }

    public static synchronized PushManager getInstance() {
        return sInstance;
    }

    /**
     * @param message the message as pushed: {"type":N,"token":"...","custom_content":{...}}
     * @param sspush true when it came through SSPush, false through Baidu
     */
    public void handlePushMessage(String message, boolean sspush) {
        Log.d(TAG, (sspush ? "SSPush" : "Baidu") + " message: " + message);
        final PushMessage pushMessage;
        try {
            // Unparsable text ends here, with no acknowledgement and no handler.
            pushMessage = new Gson().fromJson(message, PushMessage.class);
        } catch (Exception e) {
            Log.d(TAG, "Cannot handle non JSON push message.");
            return;
        }
        if (pushMessage == null) {
            return;
        }
        pushMessage.mOriginMessage = message;
        // The acknowledgement does not depend on the handlers, so a message that no handler
        // matches is still acknowledged.
        acknowledge(pushMessage);
        for (final MessageHandler handler : mHandlers) {
            // match runs on the calling thread; only handleMessage moves to the worker, as one
            // posted task per matching handler.
            if (handler.match(pushMessage)) {
                mWorker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.handleMessage(pushMessage);
                        } catch (RuntimeException e) {
                            // one bad message must not stop the handlers' thread
                            Log.e(TAG, "handler failed on " + pushMessage, e);
                        }
                    }
                });
            }
        }
    }

    /** Tells the server that the message with this token arrived. */
    private void acknowledge(PushMessage message) {
        // Without a token nothing can be named in the ack URL, so the message is handled but not
        // acknowledged.
        if (TextUtils.isEmpty(message.token)) {
            return;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + Utils.token(mContext));
        // The token is put into the WEB_API_PUSH_MESSAGE_ACK pattern with String.format; the POST
        // carries no form params.
        String url = String.format(Constants.WEB_API_PUSH_MESSAGE_ACK, message.token);
        HttpRequestQueue.getInstance().add(new CustomJsonRequest(Request.Method.POST, url, null, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "push message acknowledged.");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "push message ack error " + error);
                        // Only a reply carrying the forbidden status leads to a new sign-in;
                        // timeouts and other failures are just logged.
                        if (error.networkResponse != null
                                && error.networkResponse.statusCode == Constants.REQUEST_FORBIDDEN_CODE) {
                            Intent intent = new Intent(Constants.INTENT_ACTION_RESTART);
                            intent.putExtra(Constants.EXTRA_RELOGIN_NEED_PORMAT, true);
                            mContext.sendBroadcast(intent);
                        }
                    }
                }));
    }
}
