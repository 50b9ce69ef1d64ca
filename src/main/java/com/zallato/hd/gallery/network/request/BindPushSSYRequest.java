/*
 * RoboSpice request that sends the signed-in user's id and a pair of push identifiers to
 * bindPushSSY. The call runs asynchronously through the callback, and loadDataFromNetwork returns
 * null at once. Success is only logged and posts no event. Failure still posts AppNetCallback's
 * NetStatusEvent.
 */
package com.zallato.hd.gallery.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.network.IAppApi;

import retrofit.client.Response;

public class BindPushSSYRequest extends RetrofitSpiceRequest<Void, IAppApi> {
    private static final String TAG = BindPushSSYRequest.class.getSimpleName() + ":";

    private String push_user_id;
    private String push_channel_id;

    public BindPushSSYRequest(String push_user_id, String push_channel_id) {
        super(Void.class, IAppApi.class);
        this.push_user_id = push_user_id;
        this.push_channel_id = push_channel_id;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // The fourth argument is a fixed string literal, not a field, so every instance sends the
        // same value.
        getService().bindPushSSY(GalleryApp.getInstance().getAccount().getUserId(), push_user_id, push_channel_id, "com.zallato.launcher", new AppNetCallback() {
            @Override
            public void success(Object o, Response response) {
                Logger.log("DATA", TAG + "success:" + o);
            }

            @Override
            Class getRequestClass() {
                return BindPushSSYRequest.class;
            }
        });

        return null;
    }
}
