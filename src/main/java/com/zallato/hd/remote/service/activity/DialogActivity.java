/*
 * Shows a prompt that asks the user to accept or refuse a bind request. The requester's name,
 * avatar and confirm URL arrive as intent extras. Confirm sends an authorized PUT to that URL and
 * ignore sends a DELETE to the same URL. Each button queues its request and closes the screen at
 * once, so the reply can only be logged or turned into broadcasts. A forbidden status asks the
 * remote service to restart with re-login. A timeout on confirm broadcasts the bind-timeout action
 * that BindMessageHandler listens for.
 */
package com.zallato.hd.remote.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.zallato.hd.gallery.R;
import com.zallato.hd.remote.data.Constants;
import com.zallato.hd.remote.service.CustomJsonRequest;
import com.zallato.hd.remote.service.HttpRequestQueue;
import com.zallato.hd.remote.service.Utils;
import com.zallato.hd.remote.service.message.PushMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DialogActivity extends Activity {

    private Button btnConfirm;
    private Button btnIgnore;
    private TextView tvDescription;
    private RoundedImageView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        btnConfirm = (Button) findViewById(R.id.remote_confirm);
        btnIgnore = (Button) findViewById(R.id.ignore);
        tvDescription = (TextView) findViewById(R.id.description);
        avatarView = (RoundedImageView) findViewById(R.id.avatar);
    }

     /**
      * Runs whenever the screen stops, including after a button has finished it. It broadcasts a
      * MSG_USER_UPDATED push message on the same "com.zenlevan.pad.message" action that
      * DispatchMessageHandler uses, whether or not the bind request succeeded.
      */
     @Override
    public void onStop() {
        super.onStop();
        PushMessage message = new PushMessage();
        message.setType(PushMessage.MSG_USER_UPDATED);
        Intent intent = new Intent("com.zenlevan.pad.message");
        intent.putExtra("message", message.toString());
        Log.d("RemoteService", "PAD MESSAGE " + message.toString());
        sendBroadcast(intent);
    }
    
    /**
     * Extras are re-read and both listeners rebound on every resume; confirm_url is captured as
     * final so both click handlers target the URL from the launching intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        final String confirm_url = intent.getStringExtra("confirm_url");
        String avatar = intent.getStringExtra("avatar");
        String displayName = intent.getStringExtra("display_name");
        tvDescription.setText("“" + displayName + "” 想要绑定相框，是否同意？");
        // A null or empty avatar uses the default portrait; otherwise Picasso shows that portrait
        // as a placeholder until the remote image loads.
        if (TextUtils.isEmpty(avatar)) {
            avatarView.setImageResource(R.drawable.ic_default_portrait);
        } else {
            Picasso.with(this).load(avatar).placeholder(R.drawable.ic_default_portrait).into(avatarView);
        }
        Log.d("RemoteService", "confirm url: " + confirm_url);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Map<String, String> headers = new HashMap<String, String>();
                // The token is read at click time, not at resume, so a token refreshed while the
                // prompt is open is still used.
                headers.put("Authorization", "Bearer " + Utils.token(DialogActivity.this));
                // The request has no body; success is only logged because the activity is already
                // finishing by the time the reply arrives.
                CustomJsonRequest confirmBindRequest = new CustomJsonRequest(Request.Method.PUT, confirm_url, null, headers, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("RemoteService", "Bind request has been confirmed.");
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null for timeouts and connection failures, so the log
                        // shows either the HTTP status or the exception text.
                        Log.e("RemoteService", "Confirm request error: " + (error.networkResponse != null ? error.networkResponse.statusCode : error.toString()));
                        // A forbidden reply broadcasts a service restart with the
                        // "extra_relogin_need_pormat" flag set.
                        if (error.networkResponse != null && error.networkResponse.statusCode == Constants.REQUEST_FORBIDDEN_CODE) {
                            Intent intent = new Intent("com.zenlevan.pad.remote.service.restart");
                            intent.putExtra("extra_relogin_need_pormat", true);
                            sendBroadcast(intent);
                        } else if(error != null && error instanceof TimeoutError) {
                        	Intent intent = new Intent("com.zallato.action.bind_time_out");
                            sendBroadcast(intent);
                        }
                    }

                });
                // The activity finishes right after queuing the request; the callbacks use only
                // logging and sendBroadcast, not the views.
                HttpRequestQueue.getInstance().add(confirmBindRequest);
                finish();
            }
        });
        btnIgnore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + Utils.token(DialogActivity.this));
                // Declining uses DELETE on the same confirm URL rather than a separate endpoint.
                CustomJsonRequest cancelBindRequest = new CustomJsonRequest(Request.Method.DELETE, confirm_url, null, headers, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("RemoteService", "Bind request has been cancelled.");
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("RemoteService", "Cancelled error " + (error.networkResponse != null ? error.networkResponse.statusCode : error.toString()));
                        // Only a forbidden reply is handled here; a timeout on ignore sends no
                        // bind-timeout broadcast, so BindMessageHandler keeps treating this URL as
                        // a repeat.
                        if (error.networkResponse != null && error.networkResponse.statusCode == Constants.REQUEST_FORBIDDEN_CODE) {
                            Intent intent = new Intent("com.zenlevan.pad.remote.service.restart");
                            intent.putExtra("extra_relogin_need_pormat", true);
                            sendBroadcast(intent);
                        }
                    }

                });
                HttpRequestQueue.getInstance().add(cancelBindRequest);
                finish();
            }
        });
        // Starts with focus on confirm, so a plain select key press accepts the bind.
        btnConfirm.requestFocus();
    }

    /**
     * Finishing on pause means the prompt never survives leaving the foreground; a later push with
     * the same URL will not reopen it unless a timeout broadcast has cleared the handler's stored
     * URL.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

}
